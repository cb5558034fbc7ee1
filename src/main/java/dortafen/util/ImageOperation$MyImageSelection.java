package dortafen.util;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transferable that offers exactly one flavour, DataFlavor.imageFlavor.
 */
public class ImageOperation$MyImageSelection implements Transferable {
    private Image image;

      ImageOperation$MyImageSelection(ImageOperation operation, Image image) {
          this.image = image;
      }

      public synchronized DataFlavor[] getTransferDataFlavors() {
          return new DataFlavor[] { ImageOperation.myFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor flavor) {
          return ImageOperation.myFlavor.equals(flavor);
      }

      /**
       * Any flavour other than the image flavour is rejected with UnsupportedFlavorException, as
       * the Transferable contract requires.
       */
      public synchronized Object getTransferData(DataFlavor flavor)
                               throws UnsupportedFlavorException {
        if (!ImageOperation.myFlavor.equals(flavor)) {
            throw new UnsupportedFlavorException(flavor);
          }
          return this.image;
      }
}
