/*
 * Keeps one process-wide list of IPv4 CIDR ranges for a selected country. The list is loaded from
 * a text file named after the country code in the files directory, and that file is seeded from
 * the asset of the same name on first use. The country code, enabled flag and update time come
 * from VpnSettings when the instance is built. setEnabled and updateCountry write back to the
 * settings and then rebuild the list through loadRanges. Each line of the file reads
 * address/prefix and becomes an IpRange holding the inclusive numeric bounds of that block.
 */
package org.dorderio.moonvpn.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dorderio.moonvpn.model.CountryIpInfo;
import org.dorderio.moonvpn.model.VpnSettings;

public class CountryIpManager {
	private static CountryIpManager instance;
	
	private List ipRanges = new ArrayList();
	private boolean enabled = false;
	private boolean available = false;
	private String countryCode = null;
	private String fileName = null;
	private long updateTime = 0;
	private Context context;
	private VpnSettings settings;
	
	private CountryIpManager(Context context) {
		this.context = context;
		settings = VpnSettings.getInstance(context);
		enabled = settings.isCountryRoutingEnabled();
		countryCode = settings.getCountryCode();
		updateTime = settings.getUpdateTime(countryCode);
		loadRanges();
	}

	/**
	 * The context from the first call is kept for the life of the process; contexts passed later
	 * are ignored.
	 */
	public static synchronized CountryIpManager getInstance(Context context) {
		if (instance == null) {
			instance = new CountryIpManager(context);
		}
		
		return instance;
	}
	
	/**
	 * Clearing first makes every call a full rebuild. countryCode must be non-null here because
	 * length() is called outside the try.
	 */
	private void loadRanges() {
		ipRanges.clear();
		
		if (countryCode.length() > 0) {
			fileName = countryCode + ".txt";
		} else {
			fileName = "none.txt";
		}
		
		try {
			// While disabled, the list stays empty, so isReady reports false.
			if (enabled) {
				File rangesFile = new File(context.getFilesDir(), fileName);
				// A missing file is seeded from the asset. saveRangesFile skips content shorter
				// than 3 characters, such as the empty string readAsset returns for a missing
				// asset, so the second exists check guards the read.
				if (!rangesFile.exists()) {
					// first read assets
					String content = FileUtils.readAsset(context, fileName);
					// then write to files
					saveRangesFile(countryCode, content);				
				}
				
				if (rangesFile.exists()) {
					readRangesFile();
				}
			}
			
			// Three ranges is the same threshold isReady uses.
			if (ipRanges.size() >= 3) {
				available = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private synchronized void readRangesFile() throws IOException {
		File rangeFile = new File(context.getFilesDir(), fileName);
		
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(rangeFile), "UTF-8"));
	       
        String line;
        while ((line = br.readLine()) != null) {
        	if (line.length() > 0) {
        		try {
        			String[] items = line.split("/");
            		IpRange range = new IpRange(items[0], Integer.parseInt(items[1]));
            		ipRanges.add(range);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        br.close();
        
	}
	
	public synchronized boolean isEnabled() {
		return enabled;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * The flag is saved before the reload, so disabling empties the list at once.
	 */
	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
		settings.setCountryRoutingEnabled(enabled);
		loadRanges();
	}
	
	public boolean isReady() {
		return enabled && (ipRanges.size() >= 3);
	}
	
	/**
	 * Returns a copy, so a reload can't change a list the caller is iterating.
	 */
	public synchronized List getRanges() {
		return new ArrayList(ipRanges);
	}
	
	/**
	 * Null or empty input is ignored. countryCode must be set before loadRanges runs, since
	 * fileName is derived from it.
	 */
	public void updateCountry(CountryIpInfo country) {
		if (country != null) {
			if (country.getRanges() != null && country.getRanges().length() > 0) {
				settings.setUpdateTime(country.getCountryCode(), country.getUpdateTime());
				updateTime = country.getUpdateTime();
				saveRangesFile(country.getCountryCode(), country.getRanges());
				
				settings.setCountryCode(country.getCountryCode());
				countryCode = country.getCountryCode();
				
				LogUtils.logDebug("update tsSetting for country:" + country.getCountryCode());
				
				loadRanges();
			}
		}
	}

	/**
	 * Overwrites any existing file. Content under 3 characters is ignored, and write errors are
	 * only printed.
	 */
	private void saveRangesFile(String countryCode, String content) {
		try {
			if (content.length() >= 3) {
				File fileRange = new File(context.getFilesDir(), countryCode + ".txt");
				FileWriter writer = new FileWriter(fileRange);
				writer.write(content);
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The added range lives only in memory and is lost at the next loadRanges.
	 */
	public void addRange(IpRange range) {
		ipRanges.add(range);
	}
	
	public static class IpRange {
		/**
		 * Entry n is the mask with n leading one bits, e.g. netmasks[24] is 0xFFFFFF00.
		 */
		public static final int[] netmasks = new int[]{
				0x00000000,
				0x80000000,
				0xC0000000,
				
				0xE0000000,
				0xF0000000,
				0xF8000000,
				
				0xFC000000,
				0xFE000000,
				0xFF000000,
				
				0xFF800000,
				0xFFC00000,
				0xFFE00000,
				
				0xFFF00000,
				0xFFF80000,
				0xFFFC0000,
				
				0xFFFE0000,
				0xFFFF0000,
				0xFFFF8000,
				
				0xFFFFC000,
				0xFFFFE000,
				0xFFFFF000,
				
				0xFFFFF800,
				0xFFFFFC00,
				0xFFFFFE00,
				
				0xFFFFFF00,
				0xFFFFFF80,
				0xFFFFFFC0,
				
				0xFFFFFFE0,
				0xFFFFFFF0,
				0xFFFFFFF8,
				
				0xFFFFFFFC,
				0xFFFFFFFE,
				0xFFFFFFFF
		};
		
		public String ip;
		public int prefixLength;
		public long start;
		public long end;
		
		public static long ipToLong(String strIp) {
	        String[] ip=strIp.split("\\.");   
	        return (Long.parseLong(ip[0])<<24) + (Long.parseLong(ip[1])<<16)
	        		+ (Long.parseLong(ip[2])<<8) + Long.parseLong(ip[3]);  
	    }
		
		public IpRange(String ip, int prefixLength) {
			this.ip = ip;
			this.prefixLength = prefixLength;
			this.start = ipToLong(ip);
			// The end is the start plus the host-part size, e.g. prefix 24 adds 255. Host bits of
			// ip are not cleared, so start is the address as given.
			this.end = this.start + ((0x00000000FFFFFFFFL) >> prefixLength);
		}
		
		public boolean contains(long ip) {
			return ip >= start && ip <= end;
		}
		
		public static List splitRange(long start, long end) {
			List ranges = new ArrayList();
			
			while (end >= start) {
				// see that we can split at start, according to netmask
				int prefix = 32;
				while (prefix > 0) {
					if ((netmasks[prefix - 1] & start) == start) {
						prefix--;
					} else {
						break;
					}
				}
				
				// see how many that we can fit
				int fitPrefix = 32 - (int)Math.floor(Math.log(end - start + 1) / Math.log(2));
				
				if (prefix < fitPrefix) {
					prefix = fitPrefix;
				}
				
				String ip = longToIp(start);
				IpRange range = new IpRange(ip, prefix);
				ranges.add(range);
				
				// Moves start past the block just added, which holds 2^(32-prefix) addresses.
				start += (long) Math.pow(2, 32 - prefix);
			}		
			
			return ranges;
		}
		
		public static String longToIp(long ip) {   
	        final StringBuffer buff = new StringBuffer(""); //$NON-NLS-1$   
	        buff.append(String.valueOf(ip >>> 24)).append("."); //$NON-NLS-1$   
	        buff.append(String.valueOf((0xffffff & ip) >>> 16)).append("."); //$NON-NLS-1$   
	        buff.append(String.valueOf((0xffff & ip) >>> 8)).append("."); //$NON-NLS-1$   
	        buff.append(String.valueOf(0xff & ip));   
	        return buff.toString();   
		} 
	}
}
