package com.adobe.connect.content;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;

/** Common part of the file-share and object storage managers. */
public class StorageManager
{
    /**
     * SHA-256 of a stored asset as hex: of the file itself, or for a folder of every file below it
     * (relative path and content) in path order, so a copy of the folder gives the same digest.
     */
    public static String generateDigest(String path) throws Exception
    {
        File root = new File(path);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        List<File> files;
        try (Stream<java.nio.file.Path> s = Files.walk(root.toPath()))
        {
            files = s.filter(Files::isRegularFile).map(java.nio.file.Path::toFile).sorted().collect(Collectors.toList());
        }
        byte[] buf = new byte[65536];
        for (File f : files)
        {
            if (root.isDirectory())
            {
                md.update(root.toPath().relativize(f.toPath()).toString().replace('\\', '/').getBytes("UTF-8"));
            }
            try (InputStream in = Files.newInputStream(f.toPath()))
            {
                for (int n; (n = in.read(buf)) > 0;)
                {
                    md.update(buf, 0, n);
                }
            }
        }
        return Hex.encodeHexString(md.digest());
    }
}
