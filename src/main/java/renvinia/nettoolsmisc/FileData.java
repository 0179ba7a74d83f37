/*
 * Loads a file under SampleHttpServer.DOC_ROOT into memory, picks a media type from its extension,
 * and caches one FileData per requested path. Nothing here removes cache entries, so a file is
 * read once per path, and a failed load is cached as well.
 */
package renvinia.nettoolsmisc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import renvinia.nettools.etc.Bs;

class FileData
{
	static final Bs[] EXTS = {
		Bs.valueOf(".html"),
		Bs.valueOf(".js"),
		Bs.valueOf(".css"),
		Bs.valueOf(".png"),
		Bs.valueOf(".gif"),
		Bs.valueOf(".jpg"),
	};

	static final String[] TYPES = {
		"text/html",
		"text/javascript",
		"text/css",
		"image/png",
		"image/gif",
		"image/jpeg",
	};

	static HashMap<Bs, FileData> sCache = new HashMap<>();

	static FileData get(Bs aPath)
	{
synchronized(sCache)
{
		FileData fd = sCache.get(aPath);
		if(fd==null)
		{
			fd = new FileData(aPath);
			sCache.put(aPath, fd);
		}
		return fd;
}
	}

	byte[] data = new byte[0];
	String mediaType = "application/octet-stream";

	FileData(Bs aPath)
	{
		Path basePath = Paths.get(SampleHttpServer.DOC_ROOT).toAbsolutePath().normalize();
		Path absPath = Paths.get(SampleHttpServer.DOC_ROOT, aPath.toString());
System.out.println("#file "+absPath.toAbsolutePath());
		// A path whose normalized absolute form leaves the root, such as "/../x", keeps empty data
		// and the default type.
		if(!absPath.toAbsolutePath().normalize().startsWith(basePath))
		{
			return;
		}
		{File file = absPath.toFile();
		if(!file.isFile())
		{
			return;
		}
		try(FileInputStream in = new FileInputStream(file))
		{
			try(ByteArrayOutputStream out = new ByteArrayOutputStream())
			{
				byte[] buf = new byte[8192];
				for(int r; 0<(r=in.read(buf)); )
				{
					out.write(buf, 0, r);
				}

				// data is assigned only after the whole file has been read, so a read failure
				// leaves it empty.
				data = out.toByteArray();

				for(int i=0; i<EXTS.length; i++)
				{
					// The first matching extension wins: "/img/a.png" gets "image/png", and no
					// match keeps application/octet-stream.
					if(aPath.endsWith(EXTS[i]))
					{
						mediaType = TYPES[i];
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
		}}
	}
}
