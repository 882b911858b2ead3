/*
 * Mutable holder for the banner settings that StrongBoxBanner reads during init. It holds the
 * addresses of the main and background images, the fallback Images used when a fetch fails, an
 * address to open on click, and an SWT horizontal alignment.
 */
package com.fenmerel.tools.banner;

import org.eclipse.swt.graphics.Image;

public class BannerData {
	private String imageUrl;
	private String backgroundUrl;
	private Image defaultImage;
	private Image defaultBackground;
	private String launchUrl;
	/**
	 * StrongBoxBanner compares this with SWT.LEFT to decide which label comes first, and also uses
	 * it as the horizontal alignment of the image cell.
	 */
	private int horizontalStyle;

	public BannerData() {
		super();
	}

	public BannerData(String imageUrl, String backgroundUrl, Image defaultImage, Image defaultBackground, String launchUrl, int horizontalStyle) {
		super();
		this.imageUrl = imageUrl;
		this.backgroundUrl = backgroundUrl;
		this.defaultImage = defaultImage;
		this.defaultBackground = defaultBackground;
		this.launchUrl = launchUrl;
		this.horizontalStyle = horizontalStyle;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl( String imageUrl ) {
		this.imageUrl = imageUrl;
	}
	public String getBackgroundUrl() {
		return backgroundUrl;
	}
	public void setBackgroundUrl( String backgroundUrl ) {
		this.backgroundUrl = backgroundUrl;
	}
	public Image getDefaultImage() {
		return defaultImage;
	}
	public void setDefaultImage( Image defaultImage ) {
		this.defaultImage = defaultImage;
	}
	public Image getDefaultBackground() {
		return defaultBackground;
	}
	/**
	 * Sets the Image that getDefaultBackground returns.
	 */
	public void setDefaultBackgroundKey( Image defaultbackground ) {
		this.defaultBackground = defaultbackground;
	}
	public String getLaunchUrl() {
		return launchUrl;
	}
	public void setLaunchUrl( String launchUrl ) {
		this.launchUrl = launchUrl;
	}
	public int getHorizontalStyle() {
		return horizontalStyle;
	}
	public void setHorizontalStyle( int horizontalStyle ) {
		this.horizontalStyle = horizontalStyle;
	}
}
