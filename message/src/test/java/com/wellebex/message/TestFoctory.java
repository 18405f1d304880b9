package com.wellebex.message;

import com.wellebex.message.template.TemplateParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.DeflaterOutputStream;

/**
 * Factory over the stand-in server's protocol template, zlib-compressed to a temporary file as the
 * server sends it.
 */
public class TestFoctory extends HSMessageFoctory {
	public static final String TEMPLATE = compressTemplate(null);

	@Override
	public void init() {
		mBizs = new TemplateParser(TEMPLATE).getBizs();
	}

	/** Compresses the XML given, or the server's template when it is null. */
	static String compressTemplate(String xml) {
		try {
			File file = File.createTempFile("h5_protocol_template", ".z");
			file.deleteOnExit();
			try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(file))) {
				out.write(null == xml ? Files.readAllBytes(Paths.get("../stubs/h5_protocol_template.xml")) : xml.getBytes("UTF-8"));
			}
			return file.getPath();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
