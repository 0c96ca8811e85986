/*
 * Fixed set of Android package names of torrent and download clients, filled once when the class
 * loads and shared by all callers.
 */
package org.dorderio.moonvpn.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * P2P下载应用的包名列表.
 */
public class TorrentAppList {
	/**
	 * synchronizedSet makes single add and contains calls synchronized, but a caller iterating it
	 * must lock on the set itself.
	 */
	private static Set torrentPackages = Collections.synchronizedSet(new HashSet()); 
	static {
		torrentPackages.add("com.utorrent.client");
		torrentPackages.add("com.delphicoder.flud");
		torrentPackages.add("com.bittorrent.client");
		torrentPackages.add("com.utorrent.client.pro");
		torrentPackages.add("com.mobilityflow.torrent");		
		torrentPackages.add("com.bittorrent.client.pro");
		torrentPackages.add("hu.tagsoft.ttorrent.lite");
		torrentPackages.add("megabyte.tdm");
		torrentPackages.add("com.teeonsoft.ztorrent");
		torrentPackages.add("com.delphicoder.flud.paid");
		torrentPackages.add("com.paolod.torrentsearch2");
		torrentPackages.add("com.utorrent.web");
		torrentPackages.add("com.akingi.torrent");
		torrentPackages.add("com.vuze.android.remote");
		torrentPackages.add("com.frostwire.android");
		torrentPackages.add("com.oidapps.bittorrent");
		torrentPackages.add("com.oidapps.bittorrent");
		torrentPackages.add("com.gabordemko.torrnado");
		torrentPackages.add("com.mobilityflow.tvp");
		torrentPackages.add("org.transdroid.lite");
		torrentPackages.add("bitking.torrent.downloader");
		torrentPackages.add("com.DroiDownloader");
		torrentPackages.add("tv.bitx.media");
		torrentPackages.add("com.nebula.swift");
		torrentPackages.add("com.brute.torrentolite");
		torrentPackages.add("com.mobilityflow.torrent.prof");
		torrentPackages.add("hu.bute.daai.amorg.drtorrent");
		torrentPackages.add("com.epic.app.iTorrent");
		torrentPackages.add("com.xunlei.downloadprovider"); //迅雷
	}
	
	/**
	 * Returns the same live set rather than a copy, so an add or remove by any caller changes it
	 * for everyone.
	 */
	public static Set getTorrentPackages() {
		return torrentPackages;
	}
}
