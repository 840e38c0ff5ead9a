/*
 * Round-trips a QR code: SINK writes the encoder's PNG to a temp file, which then serves as the
 * decoder's operand, so the decode checks depend on the encode step. A second test checks that the
 * encoder refuses an unknown error-correction level.
 */
package org.dorvitor.mod.barcode.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.dorvitor.container.impl.ResponseImpl;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.test.Host;
import org.junit.jupiter.api.Test;

import com.google.zxing.BarcodeFormat;

public class BarcodeTest
{
	@Test
	public void encodedQRCodeDecodesToItsText() throws Exception
	{
		File png = File.createTempFile("qrcode", ".png");
		// data: URIs carry literal arguments, %20 becoming a space; size 200 yields a 200 by 200
		// image.
		Host.issue("SINK " + png.toURI() + " active:encodeQRCode+operand@data:,hello%20world+size@data:,200+errorCorrection@data:,H");
		BufferedImage image = ImageIO.read(png);
		assertEquals(200, image.getWidth());
		assertEquals(200, image.getHeight());

		ResponseImpl decoded = Host.issue("active:decodeBarcode+operand@" + png.toURI());
		assertEquals("hello world", decoded.getRepresentation());
		// Format and decode time come back as headers, the format as the zxing enum value.
		assertEquals(BarcodeFormat.QR_CODE, decoded.getHeader("BARCODE_FORMAT"));
		assertTrue(decoded.getHeader("BARCODE_TIMESTAMP") instanceof Long);
	}

	@Test
	public void unknownErrorCorrectionIsRefused() throws Exception
	{
		NKFException e = assertThrows(NKFException.class, () -> Host.issue("active:encodeQRCode+operand@data:,x+errorCorrection@data:,Z"));
		assertEquals("EncodeQRCode", e.getDeepestId());
		// The failure names the encoder endpoint, and its message begins listing the accepted
		// levels with L.
		assertTrue(e.getDeepestMessage().startsWith("errorCorrection must be one of L"));
	}
}
