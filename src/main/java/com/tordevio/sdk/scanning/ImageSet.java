/*
 * Wraps the stored image file of one page, located by its path and removed with deleteImages.
 */
package com.tordevio.sdk.scanning;

import java.io.File;

public class ImageSet {
  private final File mImage;

  public ImageSet(String path) {
    mImage = new File(path);
  }

  public File getImage() {
    return mImage;
  }

  public void deleteImages() {
    mImage.delete();
  }
}
