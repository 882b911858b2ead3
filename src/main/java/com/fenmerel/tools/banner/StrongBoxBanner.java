/*
 * An SWT composite that shows a banner image and an optional background strip, both taken from a
 * BannerData. After construction, init builds the labels. If fetching either image throws
 * IOException or SWTException, both default Images are used instead. The horizontal style orders
 * the two labels, and a non-empty launch address makes the banner open that address when clicked.
 */
package com.fenmerel.tools.banner;

import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.ToolsConstants;
import com.fenmerel.tools.license.LicenseManager;
import com.fenmerel.tools.spi.cache.CacheMapService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrongBoxBanner extends Composite implements ToolsConstants {

	private static final Logger logger = LoggerFactory.getLogger( LicenseManager.class.getName() );
	protected static final CacheMapService<Image> imageCache = CacheMapService.getCache( Image.class );
	@SuppressWarnings( "unused" )
	private static final CacheMapService<Font> fontCache = CacheMapService.getCache( Font.class );
	private static final Localizer localizer = Localizer.getInstance();
	private BannerData data;
	private Composite parent;

	public StrongBoxBanner( Composite parent ) {
		super( parent, SWT.NONE );
		this.parent = parent;
		// Spans the parent's width but keeps its natural height; zero margins and zero spacing let
		// the two images sit edge to edge.
		setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		GridLayout layout = new GridLayout( 2, false );
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout( layout );
	}

	public void init( BannerData data ) {
		this.data = data;
		build();
		pack();
	}

	private void build() {
		Image img = null;
		Image bkg = null;
		try {
			// A null or malformed address throws MalformedURLException, which is an IOException,
			// so it reaches the fallback too. A null background address skips that fetch, which
			// leaves bkg null and adds no background label.
			img = loadImage( data.getImageUrl(), parent );
			String backgroundUrl = data.getBackgroundUrl();
			if( backgroundUrl != null ) {
				bkg = loadImage( backgroundUrl, parent );
			}
		}
		catch( IOException | SWTException e ) {
			logger.warn( "Failed to access banner image, using default" );
			// Both images switch to the defaults, even when only the background fetch failed.
			img = data.getDefaultImage();
			bkg = data.getDefaultBackground();
		}

		// With SWT.LEFT the banner takes the first column; any other value puts the background
		// first.
		if( data.getHorizontalStyle() == SWT.LEFT ) {
			addBannerImage( img );
			addBackgroundImage( bkg );
		}
		else {
			addBackgroundImage( bkg );
			addBannerImage( img );
		}

	}

	private void addBannerImage( Image img ) {
		CLabel banner = new CLabel( this, 1 );
		banner.setImage( img );
		banner.setMargins( 0, 0, 0, 0 );

		// Because this cell does not grab space, it stays at the image's width and any spare width
		// goes to the background cell.
		GridData gd = new GridData( data.getHorizontalStyle(), SWT.CENTER, false, false );
		banner.setLayoutData( gd );

		final String launchUrl = data.getLaunchUrl();

		if( launchUrl != null && !launchUrl.isEmpty() ) {

			banner.setCursor( getDisplay().getSystemCursor(  SWT.CURSOR_HAND ) );
			banner.addMouseListener( new MouseAdapter() {
				@Override
				public void mouseUp( MouseEvent e ) {
					// Runs on mouse release and hands the address to the operating system's
					// default handler.
					Program.launch( launchUrl );
				}
			} );
		}

	}

	private void addBackgroundImage( Image bkg ) {
		if( bkg != null ) {

			CLabel padding = new CLabel( this, 1 );
			padding.setBackground( bkg );
			padding.setMargins( 0, 0, 0, 0 );

			// Fills and grabs in both directions, so this label takes the width that the banner
			// image leaves.
			GridData gd = new GridData( SWT.FILL, SWT.FILL, true, true );
			padding.setLayoutData( gd );
		}

	}

	/**
	 * Decodes the whole image before returning; data that is not an image throws SWTException.
	 * The stream is closed in every case, and close errors are ignored because the Image already
	 * holds the data. The image is disposed with the banner.
	 */
	private Image loadImage( final String address, Composite parent ) throws IOException {

		URL url = new URL( address );
		URLConnection conn = url.openConnection();
		InputStream in = null;
		try {
			in = conn.getInputStream();
			// This is logged once the stream opens, before decoding, so a logged load can still
			// end in SWTException.
			logger.info( "loaded image from {}", address );
			final Image image = new Image( parent.getShell().getDisplay(), in );
			// The listener is registered on this banner rather than on parent, so the image lives
			// exactly as long as the banner.
			addDisposeListener( new DisposeListener() {
				@Override
				public void widgetDisposed( DisposeEvent e ) {
					image.dispose();
				}
			} );
			return image;
		}
		catch( IOException ioe ) {
			logger.warn( "Failed to load image from {} - {}", address, ioe.getMessage() );
			throw ioe;
		}
		finally {
			if( in != null ) try {
				in.close();
			}
			catch( Exception e ) {
				// ignore
			}
		}
	}

	/**
	 * Returns the digest of the bytes under the named algorithm; an unknown name throws
	 * NoSuchAlgorithmException.
	 */
	@SuppressWarnings( "unused" )
	private static byte[] hash( byte[] stringToHash, String algorithm ) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance( algorithm );
		md.update( stringToHash );
		return md.digest();
	}

	@SuppressWarnings( "unused" )
	private static byte[] hash( String stringToHash, String algorithm ) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance( algorithm );
		// getBytes() uses the platform default charset, so non-ASCII text can hash differently on
		// different systems.
		md.update( stringToHash.getBytes() );
		return md.digest();
	}
}
