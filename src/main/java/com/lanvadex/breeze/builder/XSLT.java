package com.lanvadex.breeze.builder;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs a stylesheet from the command line form the builder uses: input file, stylesheet URL,
 * output file, then name=value stylesheet parameters.
 */
public class XSLT {
    private XSLT() {
    }

    public static void exec(String[] args) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(args[1]));
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            t.setParameter(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        t.transform(new StreamSource(new File(args[0])), new StreamResult(new File(args[2])));
    }
}
