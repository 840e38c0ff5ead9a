/*
 * Decodes one barcode from an image argument and returns its text, with the barcode format,
 * timestamp and any result metadata as response headers. The constructor builds one hint table.
 * Each onSource call only reads that table and makes its own reader, binarizer and bitmap, so
 * requests share no decoding state. An image that is not a BufferedImage is rejected before ZXing
 * sees it.
 */
package org.dorvitor.mod.barcode.endpoint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import org.dorvitor.image.rep.ImageAspect;
import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Decodes a barcode in the supplied image.
 * 
 * @see ZXing library
 * 
 */
public class DecodeBarcodeAccessor extends StandardAccessorImpl 
	{
  /**
   * Filled only in the constructor and only read afterwards, which lets concurrent requests share
   * it under declareThreadSafe.
   */
  private final Hashtable<DecodeHintType, Object> mHints;
	
	
	public DecodeBarcodeAccessor() 
    {    
    declareThreadSafe();
    declareSourceRepresentation(String.class);
    mHints = buildHints();
		
		// The single argument, which onSource sources as an ImageAspect.
		declareArgument( new SourcedArgumentMetaImpl("operand",null,null, new Class[]{ImageAspect.class}) );
		}


	public void onSource(INKFRequestContext aContext) throws Exception 
		{
		ImageAspect opd = aContext.source("arg:operand", ImageAspect.class);
		Image i = opd.getImageReadOnly();
		
		// BufferedImageLuminanceSource needs a BufferedImage, so any other Image subclass fails
		// here with a BarcodeError rather than a ClassCastException on the cast below.
		if( !BufferedImage.class.isAssignableFrom(i.getClass()) ) throw new NKFException("BarcodeError","ImageAspect requires a BufferedImage");
		BufferedImageLuminanceSource src = new BufferedImageLuminanceSource((BufferedImage)i);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(src));
		// A new reader is made for each call. decode throws when no barcode of the listed formats
		// is found, so there is no empty-result path below.
		Result result = new MultiFormatReader().decode(bitmap,mHints);
		Hashtable metadata = result.getResultMetadata();

		HDSBuilder b = new HDSBuilder();
		// Some formats produce no metadata at all
		if (metadata != null)
			{
			for(Object key : metadata.keySet())
				{
				Object value = metadata.get(key);
				// Each node is named by the key's toString and holds the value unchanged.
				b.addNode(key.toString(),value);
				}
			}
		
  	INKFResponse resp = aContext.createResponseFrom(result.getText());
  	// This is the root of the metadata tree, which has no child nodes when the decoder returned
  	// null metadata.
  	resp.setHeader("BARCODE_METADATA_HDS",b.getRoot());
  	resp.setHeader("BARCODE_FORMAT",result.getBarcodeFormat());
  	resp.setHeader("BARCODE_TIMESTAMP",result.getTimestamp());
		}
	

  private static Hashtable<DecodeHintType, Object> buildHints()
  	{
    Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);
    
    // Image is known to be of one of a few possible formats:
    Vector<BarcodeFormat> vector = new Vector<BarcodeFormat>(8);
    vector.addElement(BarcodeFormat.UPC_A);
    vector.addElement(BarcodeFormat.UPC_E);
    vector.addElement(BarcodeFormat.EAN_13);
    vector.addElement(BarcodeFormat.EAN_8);
    vector.addElement(BarcodeFormat.RSS_14);
    vector.addElement(BarcodeFormat.RSS_EXPANDED);
    vector.addElement(BarcodeFormat.CODE_39);
    vector.addElement(BarcodeFormat.CODE_93);
    vector.addElement(BarcodeFormat.CODE_128);
    vector.addElement(BarcodeFormat.ITF);
    vector.addElement(BarcodeFormat.QR_CODE);
    vector.addElement(BarcodeFormat.DATA_MATRIX);
    vector.addElement(BarcodeFormat.AZTEC);
    vector.addElement(BarcodeFormat.PDF_417);
    vector.addElement(BarcodeFormat.CODABAR);
    
    // The reader tries only these fifteen formats; symbologies not listed are not attempted.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);
    
    // Spend more time to try to find a barcode; optimize for accuracy, not speed.
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    
    return hints;
  	}
	}
