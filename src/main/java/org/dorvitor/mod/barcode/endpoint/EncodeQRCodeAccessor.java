/*
 * Renders a string as a QR code image. onSource reads the text, an optional square size and an
 * optional error-correction letter, then maps the letter to an ErrorCorrectionLevel. It encodes
 * with QRCodeWriter and converts the resulting bit matrix into a BufferedImage, which is returned
 * as an ImageAspect.
 */
package org.dorvitor.mod.barcode.endpoint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.dorvitor.image.rep.ImageAspect;
import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer1.representation.IDeterminateStringRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Encodes a string as a QR code barcode and returns as an image
 * 
 * 
 */
public class EncodeQRCodeAccessor extends StandardAccessorImpl 
	{
	public EncodeQRCodeAccessor() 
    {
    declareThreadSafe();

    declareSourceRepresentation(ImageAspect.class);

		declareArgument( new SourcedArgumentMetaImpl("operand",null,null, new Class[]{IDeterminateStringRepresentation.class}) );
		// These declared defaults, 128 and L, match the values onSource falls back to when the
		// argument is absent.
		declareArgument( new SourcedArgumentMetaImpl("size",null,"128", new Class[]{IDeterminateStringRepresentation.class}) );
		declareArgument( new SourcedArgumentMetaImpl("errorCorrection",null,"L", new Class[]{IDeterminateStringRepresentation.class}) );
		}


	public void onSource(INKFRequestContext aContext) throws Exception 
		{
		String opd = aContext.source("arg:operand",IDeterminateStringRepresentation.class).getString();
		int size = 128;
		if (aContext.getThisRequest().argumentExists("size"))
		  {
		  // A non-numeric size makes parseInt throw NumberFormatException, which ends the request.
		  size = Integer.parseInt(aContext.source("arg:size",IDeterminateStringRepresentation.class).getString());
		  }
		
		String ec = "L";
		if (aContext.getThisRequest().argumentExists("errorCorrection"))
		  {
		  // Only the first character counts, upper-cased, so "medium" becomes "M" and "h" becomes
		  // "H". An empty string makes substring throw.
		  ec = aContext.source("arg:errorCorrection",IDeterminateStringRepresentation.class).getString().substring(0, 1).toUpperCase();
		  if (!(ec.equals("L") || ec.equals("M") || ec.equals("Q")|| ec.equals("H")))
		    {
		    throw new NKFException("EncodeQRCode", "errorCorrection must be one of L (low), M (medium), Q, or H (high) as specified in QR Code standard");
		    }
		  }		

		// Reads the public static constant whose name is the letter, so "Q" gives
		// ErrorCorrectionLevel.Q. The check above ensures such a field exists, and the object
		// passed to get is ignored because the field is static.
		ErrorCorrectionLevel ecl = (ErrorCorrectionLevel)ErrorCorrectionLevel.class.getField(ec).get(ErrorCorrectionLevel.class);
		
		QRCodeWriter w = new QRCodeWriter();
		Hashtable hints = new Hashtable();
	  hints.put(EncodeHintType.ERROR_CORRECTION, ecl);
    // The same size is passed as width and height, so the requested image is square.
    BitMatrix bm = w.encode(opd, BarcodeFormat.QR_CODE, size, size, hints);
    BufferedImage image = MatrixToImageWriter.toBufferedImage(bm);
		ImageAspect ia = new ImageAspect(image);
		aContext.createResponseFrom(ia);
		}
	}
