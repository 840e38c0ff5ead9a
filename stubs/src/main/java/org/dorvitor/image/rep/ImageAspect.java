// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.image.rep;

import java.awt.Image;

/** Holds an image; the kernel converts it from PNG, JPEG or GIF bytes and to PNG bytes. */
public class ImageAspect
{
	private final Image mImage;

	public ImageAspect(Image aImage)
	{
		mImage = aImage;
	}

	public Image getImageReadOnly()
	{
		return mImage;
	}
}
