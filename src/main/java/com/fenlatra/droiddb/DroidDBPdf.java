package com.fenlatra.droiddb;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Builds a PDF 1.4 document. Coordinates are in points with the origin at the bottom left of the
 * page, and colors are packed as 0xAARRGGBB with the alpha ignored.
 * <p>
 * asString() returns the whole file with one char per byte, so getBytes("ISO-8859-1") gives the
 * exact file, image data included.
 */
public class DroidDBPdf {

	private int mWidth;
	private int mHeight;
	// content stream of each page; the last one is the current page
	private ArrayList<StringBuilder> mPages = new ArrayList<StringBuilder>();
	// fonts (/F1, /F2, ...) and images (/Im1, /Im2, ...) are shared by all pages
	private ArrayList<String> mFontKeys = new ArrayList<String>();
	private ArrayList<DroidDBPdfDictionary> mFonts = new ArrayList<DroidDBPdfDictionary>();
	private ArrayList<String> mImages = new ArrayList<String>();
	private String mFontName;

	public DroidDBPdf(int width, int height) {
		mWidth = width;
		mHeight = height;
		newPage();
	}

	public void newPage() {
		mPages.add(new StringBuilder());
	}

	/**
	 * Selects the font for the following addText calls. Each distinct font is written once.
	 */
	public void setFont(String subtype, String baseFont, String encoding) {
		String key = subtype + " " + baseFont + " " + encoding;
		int index = mFontKeys.indexOf(key);
		if (index == -1) {
			DroidDBPdfDictionary font = new DroidDBPdfDictionary();
			font.addContent("/Type /Font\n");
			font.addContent("/Subtype /" + subtype + "\n");
			font.addContent("/BaseFont /" + baseFont + "\n");
			font.addContent("/Encoding /" + encoding + "\n");
			mFontKeys.add(key);
			mFonts.add(font);
			index = mFonts.size() - 1;
		}
		mFontName = "/F" + (index + 1);
	}

	/**
	 * x and y give the start of the text's baseline.
	 */
	public void addText(double x, double y, double size, String text, int color) {
		StringBuilder page = currentPage();
		page.append(color(color)).append(" rg BT ").append(mFontName).append(' ').append(number(size)).append(" Tf ");
		page.append(number(x)).append(' ').append(number(y)).append(" Td (").append(escape(text)).append(") Tj ET\n");
	}

	public void addLine(double x1, double y1, double x2, double y2, int color) {
		StringBuilder page = currentPage();
		page.append(color(color)).append(" RG ").append(number(x1)).append(' ').append(number(y1)).append(" m ");
		page.append(number(x2)).append(' ').append(number(y2)).append(" l S\n");
	}

	/**
	 * Strokes the outline only. A negative height extends the rectangle below y.
	 */
	public void addRectangle(double x, double y, double width, double height, int color) {
		StringBuilder page = currentPage();
		page.append(color(color)).append(" RG ").append(number(x)).append(' ').append(number(y)).append(' ');
		page.append(number(width)).append(' ').append(number(height)).append(" re S\n");
	}

	/**
	 * Draws the bitmap scaled into the box whose bottom left corner is x, y. Transparent pixels
	 * are blended with white.
	 */
	public void addImage(double x, double y, double width, double height, Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgb = new byte[w * h * 3];
		for (int i = 0; i < pixels.length; i++) {
			int alpha = (pixels[i] >>> 24);
			for (int c = 0; c < 3; c++) {
				int value = (pixels[i] >> (16 - 8 * c)) & 0xff;
				rgb[i * 3 + c] = (byte) ((value * alpha + 255 * (255 - alpha)) / 255);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(rgb);
		deflater.finish();
		StringBuilder data = new StringBuilder();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			for (int i = 0; i < count; i++) {
				data.append((char) (buffer[i] & 0xff));
			}
		}
		deflater.end();

		DroidDBPdfDictionary image = new DroidDBPdfDictionary();
		image.addContent("/Type /XObject\n/Subtype /Image\n");
		image.addContent("/Width " + w + "\n/Height " + h + "\n");
		image.addContent("/ColorSpace /DeviceRGB\n/BitsPerComponent 8\n/Filter /FlateDecode\n");
		mImages.add(stream(image, data.toString()));

		StringBuilder page = currentPage();
		page.append("q ").append(number(width)).append(" 0 0 ").append(number(height)).append(' ');
		page.append(number(x)).append(' ').append(number(y)).append(" cm /Im").append(mImages.size()).append(" Do Q\n");
	}

	/**
	 * Objects are numbered catalog 1, page tree 2, resources 3, then fonts, images, and a page
	 * dictionary and content stream for each page.
	 */
	public String asString() {
		int firstFont = 4;
		int firstImage = firstFont + mFonts.size();
		int firstPage = firstImage + mImages.size();
		ArrayList<String> objects = new ArrayList<String>();

		DroidDBPdfDictionary catalog = new DroidDBPdfDictionary();
		catalog.addContent("/Type /Catalog\n/Pages " + reference(2) + "\n");
		objects.add(catalog.toPDFString());

		DroidDBPdfDictionary pages = new DroidDBPdfDictionary();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < mPages.size(); i++) {
			kids.append(' ').append(reference(firstPage + 2 * i));
		}
		pages.addContent("/Type /Pages\n/Kids [" + kids + " ]\n/Count " + mPages.size() + "\n");
		objects.add(pages.toPDFString());

		DroidDBPdfDictionary resources = new DroidDBPdfDictionary();
		resources.addContent("/Font <<");
		for (int i = 0; i < mFonts.size(); i++) {
			resources.addContent(" /F" + (i + 1) + " " + reference(firstFont + i));
		}
		resources.addContent(" >>\n/XObject <<");
		for (int i = 0; i < mImages.size(); i++) {
			resources.addContent(" /Im" + (i + 1) + " " + reference(firstImage + i));
		}
		resources.addContent(" >>\n");
		objects.add(resources.toPDFString());

		for (DroidDBPdfDictionary font : mFonts) {
			objects.add(font.toPDFString());
		}
		objects.addAll(mImages);
		for (int i = 0; i < mPages.size(); i++) {
			DroidDBPdfDictionary page = new DroidDBPdfDictionary();
			page.addContent("/Type /Page\n/Parent " + reference(2) + "\n");
			page.addContent("/MediaBox [0 0 " + mWidth + " " + mHeight + "]\n");
			page.addContent("/Resources " + reference(3) + "\n/Contents " + reference(firstPage + 2 * i + 1) + "\n");
			objects.add(page.toPDFString());
			objects.add(stream(new DroidDBPdfDictionary(), mPages.get(i).toString()));
		}

		// The binary comment marks the file as binary for transfer programs.
		StringBuilder out = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.length();
			DroidDBPdfEnclosedContent object = new DroidDBPdfEnclosedContent();
			object.setBeginKeyword(identifier(i + 1).toPDFString() + " obj", false, true);
			object.setEndKeyword("endobj", true, true);
			object.addContent(objects.get(i));
			out.append(object.toPDFString());
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format(Locale.US, "%010d 00000 n \n", offset));
		}
		DroidDBPdfDictionary trailer = new DroidDBPdfDictionary();
		trailer.addContent("/Size " + (objects.size() + 1) + "\n/Root " + reference(1) + "\n");
		out.append("trailer\n").append(trailer.toPDFString());
		out.append("startxref\n").append(xref).append("\n%%EOF\n");
		return out.toString();
	}

	private StringBuilder currentPage() {
		return mPages.get(mPages.size() - 1);
	}

	// dictionary followed by the stream data; /Length counts the data chars, one per byte
	private static String stream(DroidDBPdfDictionary dictionary, String data) {
		dictionary.addContent("/Length " + data.length() + "\n");
		DroidDBPdfEnclosedContent stream = new DroidDBPdfEnclosedContent();
		stream.setBeginKeyword("stream", false, true);
		stream.setEndKeyword("endstream", true, false);
		stream.addContent(data);
		return dictionary.toPDFString() + stream.toPDFString();
	}

	private static DroidDBPdfIndirectIdentifier identifier(int number) {
		DroidDBPdfIndirectIdentifier identifier = new DroidDBPdfIndirectIdentifier();
		identifier.setNumber(number);
		return identifier;
	}

	private static String reference(int number) {
		return identifier(number).toPDFString() + " R";
	}

	private static String number(double value) {
		return String.format(Locale.US, "%.3f", value);
	}

	private static String color(int color) {
		return number(((color >> 16) & 0xff) / 255.0) + " " + number(((color >> 8) & 0xff) / 255.0) + " "
			+ number((color & 0xff) / 255.0);
	}

	// backslash and parentheses are escaped inside a PDF string, line breaks written as \r and \n
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '(' || c == ')') {
				sb.append('\\').append(c);
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\n') {
				sb.append("\\n");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
