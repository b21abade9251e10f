/*
 * Reads an uploaded image from a request, either as a raw JPEG body or as a multipart form, and
 * returns it with its bytes, an MD5 hex digest and a file name. The digest is always taken over
 * the image bytes, and it also names the file when no name is supplied.
 */
package upm.smsplatform.mobius.api.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.logging.log4j.core.util.IOUtils;
import org.springframework.util.DigestUtils;

import upm.smsplatform.mobius.api.ApiImage;
import upm.smsplatform.mobius.api.ApiRequestValidationException;

public class ApiImageParser
{
	private static final String FILE_NAME_PART_NAME = "name";
	private static final String IMAGE_PART_NAME = "image";


	public static ApiImage parseApiImage(HttpServletRequest req) throws IOException, ApiRequestValidationException
	{
		String contentType = req.getHeader("Content-Type");
		// The media type before the first ';' picks the parser; for multipart/form-data this drops
		// the boundary parameter. The match is exact and case-sensitive.
		String contentTypeSwitcher = contentType == null ? "" : contentType.split(";")[0];
		switch (contentTypeSwitcher)
		{
			case "multipart/form-data":
				return parseMultipart(req);
			case "image/jpeg":
				return parseJpeg(req);
			default:
			{
				throw new ApiRequestValidationException(String.format("Incorrect content type: %s", req.getContentType()));
			}
		}
	}


	private static ApiImage parseJpeg(HttpServletRequest req) throws IOException
	{
		// The whole body is the image, and the file name is always the digest plus ".jpg".
		byte[] data = req.getInputStream().readAllBytes();
		String md5Str = DigestUtils.md5DigestAsHex(data);
		return new ApiImage(String.format("%s.jpg", md5Str), md5Str, data);
	}


	private static ApiImage parseMultipart(HttpServletRequest req) throws IOException, ApiRequestValidationException
	{
		byte[] data = null;
		String filename = null;

		try
		{
			Collection<Part> parts = req.getParts();
			for (Part part : parts)
			{
				String part_name = part.getName();
				// Only parts named "name" and "image" are used; others are ignored, and if a name
				// repeats, the last such part wins.
				switch (part_name)
				{
					case FILE_NAME_PART_NAME:
						try (InputStreamReader reader = new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8))
						{
							filename = IOUtils.toString(reader);
						}
						break;
					case IMAGE_PART_NAME:
						try (InputStream in = part.getInputStream())
						{
							data = in.readAllBytes();
						}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while reading parts, including a request that is not valid multipart,
			// becomes a validation error that carries the cause's message.
			throw new ApiRequestValidationException("Error parsing request: " + ex.getMessage(), ex);
		}

		if (data == null)
		{
			throw new ApiRequestValidationException("No part named image in multipart.");
		}

		String md5Str = DigestUtils.md5DigestAsHex(data);
		// Without a "name" part the file name falls back to the digest plus ".jpg", as for a raw
		// JPEG body.
		if (filename == null)
		{
			filename = String.format("%s.jpg", md5Str);
		}

		return new ApiImage(filename, md5Str, data);
	}
}
