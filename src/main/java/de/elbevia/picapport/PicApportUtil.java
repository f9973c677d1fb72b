package de.elbevia.picapport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Static helpers shared by the database, the robot and the pages.
 */
public class PicApportUtil {

    private static final String[] MONTH3 = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov",
            "dec" };

    private static byte[] dummyThumb = null;

    public static String getAbsolutePath( File file ) {
        return file.getAbsolutePath();
    }

    /**
     * A blank placeholder JPEG (thumb height, 4:3) stored for photos whose thumb cannot be made.
     */
    public static synchronized byte[] getDummyThumb( ) throws IOException {
        if ( dummyThumb == null ) {
            int h = PicApportProperties.getInstance().getThumbHeight();
            BufferedImage img = new BufferedImage( h * 4 / 3, h, BufferedImage.TYPE_INT_RGB );
            Graphics2D g = img.createGraphics();
            g.setColor( Color.LIGHT_GRAY );
            g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write( img, "jpg", out );
            dummyThumb = out.toByteArray();
        }
        return dummyThumb;
    }

    /**
     * @param month a Calendar.MONTH value (0 = January)
     * @return the three letter token of the month, e.g. "jan"
     */
    public static String getMonth3( int month ) {
        return MONTH3[month];
    }

    /**
     * Removes a leading and a trailing double quote, e.g. "\"a b\"" gives "a b".
     */
    public static String removeQuotes( String s ) {
        String r = s.trim();
        if ( r.startsWith( "\"" ) ) {
            r = r.substring( 1 );
        }
        if ( r.endsWith( "\"" ) ) {
            r = r.substring( 0, r.length() - 1 );
        }
        return r;
    }

    /**
     * Hidden files and folders, and names starting with ".", are not indexed and are dropped
     * from the database.
     */
    public static boolean shouldFotoFileRemoved( File file ) {
        return file.getName().startsWith( "." ) || file.isHidden();
    }

    /**
     * Brings a search key into the form stored in the text index: lower case when asked, and the
     * German umlauts and sharp s written out (ä = ae, ö = oe, ü = ue, ß = ss), so both spellings
     * find the same photos.
     */
    public static String translateKeyForNls( String key, boolean toLowerCase ) {
        String k = toLowerCase ? key.toLowerCase() : key;
        return k.replace( "ä", "ae" ).replace( "ö", "oe" ).replace( "ü", "ue" ).replace( "Ä", "Ae" ).replace( "Ö", "Oe" )
                .replace( "Ü", "Ue" ).replace( "ß", "ss" );
    }
}
