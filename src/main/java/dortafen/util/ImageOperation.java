/*
 * Puts an AWT Image on the system clipboard as an image flavor, with this object registered as the
 * clipboard owner. The inner selection class offers only DataFlavor.imageFlavor, returns the
 * stored image for it and rejects any other flavor. main copies mol.png from the working
 * directory.
 */
package dortafen.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageOperation implements ClipboardOwner {
  public static DataFlavor myFlavor = DataFlavor.imageFlavor;

    ImageOperation() {
      BufferedImage image = null ;
      try {
        // A missing or unreadable file leaves image null after the exception is printed, and null
        // is still placed on the clipboard.
        image = ImageIO.read(new File("mol.png")) ;
      } catch (Exception ex) {
        System.out.println("This exception occured "+ex) ;
      }

      copyToClipboard(image) ;
    }

  public ImageOperation(Image i) {
    copyToClipboard(i) ;
  }

  public void copyToClipboard(Image i) {
    Transferable trans = new MyImageSelection(i);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans, this);
  }

  public static void main(String args[])  {
      ImageOperation cp = new ImageOperation();
  }

    /**
     * Empty: losing clipboard ownership needs no action here.
     */
    public void lostOwnership(Clipboard c, Transferable t) {
    }

  /**
   * A non-static inner class, so each instance belongs to an ImageOperation; copyToClipboard
   * creates it.
   */
  public class MyImageSelection implements Transferable {
    private Image image;

      MyImageSelection(Image image) {
          this.image = image;
      }

      public synchronized DataFlavor[] getTransferDataFlavors() {
          return new DataFlavor[] { ImageOperation.myFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
          return ImageOperation.myFlavor.equals(flavor);
      }

      public synchronized Object getTransferData(DataFlavor flavor)
                               throws UnsupportedFlavorException {
        if (!ImageOperation.myFlavor.equals(flavor)) {
            throw new UnsupportedFlavorException(flavor);
          }
          return this.image;
      }
  }

}
