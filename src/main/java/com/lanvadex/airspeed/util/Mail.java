/*
 * Sends e-mail built from a raw message text, where "Name: value" header lines come before a blank
 * line and the body. In the plain path, the public sendMail overloads and sendMailWithSMTPHost
 * choose the envelope sender: either the system address or the address found on the body's From:
 * line. The private sendMail then uses getParts, and parseMultipart for multipart bodies, to
 * rebuild the headers and body, builds a MimeMessage, adds any configured BCC and sends it. In the
 * rich path, sendRichHtmlEmail reads the headers with extractEmailHeaders and splits the body on
 * marker strings into HTML, calendar and other parts. It swaps each HTML image for an inline
 * attachment and nests everything in a mixed/related multipart. Both paths return false when a
 * connection failure is found in the exception chain, rethrow any other messaging failure, and
 * share only static constants and ConfigProperty values.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Mail {
	private static final Logger logger = Logger.getLogger(Mail.class);
	
    /**
     * Charset used to turn the rebuilt header block into bytes whenever the caller's encoding is
     * anything other than utf-8.
     */
    private static final String ENCODING_RFC822 = "iso-8859-1";
    private static final String ENCODING_UTF8 = "utf-8";
    private static final Pattern FANCY_FROM_PATTERN = Pattern.compile("From:.*<(.*)>\\s*\\n");
    private static final Pattern FROM_PATTERN = Pattern.compile("From:\\s*(.*?)\\s*\\n");
    /**
     * CRLF is tried before a lone LF, so an existing CRLF is kept as one line end and is not
     * doubled when replaced by EOL.
     */
    private static final Pattern EOL_PATTERN = Pattern.compile("(\\r\\n)|(\\n)");
	/**
	 * The line must end in a bare \n: in Java's default mode '.' matches neither \r nor \n, so a
	 * CRLF-terminated From: line does not match.
	 */
	private static final Pattern BODY_FROM_PATTERN = Pattern.compile("From:.*\n");
    /**
     * Line end used whenever headers are split and rebuilt, after every \n or \r\n has been
     * normalized to it.
     */
    private static final String EOL = "\r\n"; 

    /**
     * For system-admin mail, the envelope sender is left null and the private sendMail puts the
     * system address there. Otherwise the sender is parsed from the body's first From: line, and
     * an exception is thrown when there is none. Host and credentials come from configuration.
     */
    public static boolean sendMail(String body, String encoding, boolean isFromSystemAdmin, boolean bcc) throws Exception {
        if(isFromSystemAdmin) {
            return sendMail(ConfigProperty.smtpHosts, 
                            ConfigProperty.smtpUsername, 
                            ConfigProperty.smtpPassword, 
                            body,
                            null, 
                            encoding, isFromSystemAdmin, bcc);                  
        }
        String from;
        Matcher fancyFromMatcher = FANCY_FROM_PATTERN.matcher(body);
        if (fancyFromMatcher.find()) {
        	from = fancyFromMatcher.group(1);
        } else {
	        Matcher fromMatcher = FROM_PATTERN.matcher(body);
	        if (fromMatcher.find()) {
	            from = fromMatcher.group(1);
	        } else {
	            throw new Exception("Couldn't find a FROM field in an email!");
        	}
        }
        return sendMail(ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, ConfigProperty.smtpPassword, body, 
                        from, encoding, isFromSystemAdmin, bcc);
    }
    
    /** As sendMail/4, through smtpHost when given (null: the configured SMTP hosts). */
    public static boolean sendMail(String body, String encoding, boolean isFromSystemAdmin, boolean bcc, String smtpHost) throws Exception {
        if (smtpHost == null)
            return sendMail(body, encoding, isFromSystemAdmin, bcc);
        // A given host replaces only the configured host list; the configured user name and
        // password are still used.
        return sendMailWithSMTPHost(smtpHost, ConfigProperty.smtpUsername, ConfigProperty.smtpPassword, body, encoding, isFromSystemAdmin, bcc);
    }

    /** The address system mail uses as its reply-to so replies go nowhere. */
    public static String getNoreplyEmailAddress() {
        return ConfigProperty.doNotReplyEmail;
    }

    /**
     * Same sender choice as sendMail/4, but host, user and password all come from the caller. The
     * admin branch passes true, the same value as the flag it tested.
     */
    public static boolean sendMailWithSMTPHost(String host, String user, String pwd, String body, String encoding, boolean isFromSystemAdmin, boolean bcc) throws Exception {
        if(isFromSystemAdmin) {
            return sendMail(host, 
            		        user, 
            		        pwd, 
                            body,
                            null, 
                            encoding,
                            true,
                            bcc);                  
        }
        String from;
        Matcher fancyFromMatcher = FANCY_FROM_PATTERN.matcher(body);
        if (fancyFromMatcher.find()) {
        	from = fancyFromMatcher.group(1);
        } else {
	        Matcher fromMatcher = FROM_PATTERN.matcher(body);
	        if (fromMatcher.find()) {
	            from = fromMatcher.group(1);
	        } else {
	            throw new Exception("Couldn't find a FROM field in an email!");
        	}
        }
        return sendMail(host, user, pwd, body, 
                        from, encoding, isFromSystemAdmin, bcc);
    }
    
     /**
      * Reads header lines up to the first blank line into a map. Keys keep the case written in the
      * body, so later lookups must use the exact spelling. A repeated header overwrites the
      * earlier one, and lines without a colon are skipped. Splitting with limit 2 and \s*:\s*
      * turns "Subject : a:b" into key "Subject" and value "a:b". An empty body returns an empty
      * map.
      */
     private static Map<String, String> extractEmailHeaders(String body) throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        // normalize all newlines
        body = EOL_PATTERN.matcher(body).replaceAll(EOL);
        // After normalization the blank separator line makes the remaining text start with CRLF,
        // which ends the loop without consuming the body.
        while (body.length() > 0 && ! body.startsWith(EOL)) {
            int eol = body.indexOf(EOL);
            // Header text that ends without any further line break has no blank line and so no
            // body.
            if (eol < 0) {
                throw new Exception("E-mail has no body?");
            }
            String header = body.substring(0, eol);
            body = body.substring(eol + EOL.length());
            String[] pair = header.split("\\s*:\\s*", 2);
            if (pair.length > 1) {
                result.put(pair[0], pair[1]);
            }
        }
        return result;
    } 
    
    /**
     * Sends the rich HTML form of a message and returns true once it is handed to the transport,
     * or false on a connection failure. The output asset of scoId is fetched and installed before
     * any image is resolved. richEmailAssets is dereferenced at once, so it must not be null.
     */
    public static boolean sendRichHtmlEmail(String body, 
			                        		String smtpHost,
			                        		String smtpUser,
			                        		String smtpPwd,
			                        		boolean isFromSystemEmail, 
                                    		boolean bcc,
                                    		String richEmailAssets,
                                    		String downloadedTemplateFolder,
                                    		Id scoId, Context ctx) throws Exception {
                                    		
        long start = System.currentTimeMillis();
        // Headers are read from the body as passed in, before fixUnicode, so header values do not
        // get its character replacements.
        Map<String, String> emailHeaders = extractEmailHeaders(body);

        body = fixUnicode(body);
		richEmailAssets = (richEmailAssets.endsWith(File.separator)) ? richEmailAssets:(richEmailAssets + File.separator);
        try {
            // These puts change a copy of the system properties, so host, envelope sender and
            // timeouts apply to this mail only.
            Properties props = new Properties();
            props.putAll(System.getProperties());
            props.put("mail.smtp.host", smtpHost);
            props.put("mail.smtp.connectiontimeout", ConfigProperty.smtpConnectionTimeout);
            props.put("mail.smtp.timeout", ConfigProperty.smtpIOTimeout);

           	String fromAdrStr  = TextUtil.removeCRLF(emailHeaders.get("From"));
            if (isFromSystemEmail == false && fromAdrStr != null) {
                InternetAddress fromAddress = new InternetAddress(fromAdrStr);
                props.put("mail.smtp.from", fromAddress.getAddress());
            } else {
                props.put("mail.smtp.from", ConfigProperty.systemEmail);
            }

            Session session = null;
            // Authentication is switched on only for a non-empty user name, and the session then
            // gets a PasswordAuthenticator built from that user and password.
            if (smtpUser != null && smtpUser.length() > 0) {
                // need to authenticate?
                props.put("mail.smtp.auth", "true");
                session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPwd));
            } else {
                props.put("mail.smtp.auth", "false");
                session = Session.getInstance(props, null);
            }
			
			MimeMessage mimeMessage = new MimeMessage(session);
			
			if (isFromSystemEmail == false && fromAdrStr != null) {
				InternetAddress fromAddress = new InternetAddress(fromAdrStr);
				// Setting the display name again with the UTF-8 charset makes JavaMail encode any
				// non-ASCII characters in it for the header.
				fromAddress.setPersonal(fromAddress.getPersonal(),"UTF-8");
				mimeMessage.setFrom(fromAddress);
			} else {
				mimeMessage.setFrom(new InternetAddress(ConfigProperty.systemEmail));
			}

			// The map lookup is case-sensitive, so only a header written exactly as "Reply-to" is
			// found here.
			String repToAdrStr = TextUtil.removeCRLF(emailHeaders.get("Reply-to"));
			mimeMessage.setReplyTo(new Address[]{new InternetAddress(repToAdrStr)});
			
			String toAdrStr = TextUtil.removeCRLF(emailHeaders.get("To"));
			// The To header is parsed as one single address and added as the only TO recipient.
			mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(toAdrStr));
			
			String bccStr = TextUtil.removeCRLF(emailHeaders.get("Bcc"));
			InternetAddress[] bccAddresses = null;
			// Bcc header addresses are used only when the bcc flag is set. The placeholder
			// "{bcc-emails}" is skipped. Each remaining address is validated, and an invalid one
			// is logged and dropped so that it does not stop the mail.
			if (bcc && bccStr != null && !bccStr.isEmpty()) {
				bccAddresses = InternetAddress.parse(bccStr, true);
				for(InternetAddress bccAddress : bccAddresses) {
				    if(!"{bcc-emails}".equals(bccAddress.getAddress())) {
				        try {
				           bccAddress.validate();
					       mimeMessage.addRecipient(Message.RecipientType.BCC, bccAddress);
		                } catch(AddressException ex) {
					       logger.info("Invalid bcc address" + bccAddress, ex);
		                }
				    }
				}
			}

			String sender = TextUtil.removeCRLF(emailHeaders.get("Sender"));
			// The Sender header is set only when present, non-empty, not the "{sender-email}"
			// placeholder and valid; otherwise the message has none.
			if (sender != null && !sender.isEmpty()&& !"{sender-email}".equals(sender)) {
		        try{
		            InternetAddress senderAddress = new InternetAddress(sender);
		            senderAddress.validate();
		            mimeMessage.setSender(senderAddress);
                 } catch(AddressException ex) {
 	                logger.info("Invalid sender address" + sender, ex);
                 }
            }
            
            // With a null encoding hint, MimeUtility picks B or Q encoding itself and leaves an
            // all-ASCII subject unchanged.
            mimeMessage.setSubject(MimeUtility.encodeText(emailHeaders.get("Subject"), ENCODING_UTF8, null));
            
            // Expected body layout: text before the first part marker is ignored, and each later
            // chunk is a "Content-Type: x" line, the content marker, then that part's content.
            String mimeBodyPartSeparator = "##MimeBodyPart##";
            String mimeBodyPartContentSeparator = "##MimeBodyPartContent##";
            // extractEmailHeaders normalized only its own copy, so line ends are normalized here
            // before the split; this lets the CRLF be stripped from each part's content-type line.
            body = EOL_PATTERN.matcher(body).replaceAll(EOL);

            String[] parts = body.split(mimeBodyPartSeparator);

            String htmlText = "";
            String iCalText = "";
            Map<String, String> otherTextBodyParts = new HashMap<String, String>();
            List<MimeBodyPart> imageBodyParts = new ArrayList<MimeBodyPart>();
            
	        // The event's output asset is fetched and installed once, before the image loop, so
	        // EventManager.getAsset can find files in it. The later asset lookups check for a null
	        // asset first.
	        Asset asset = DataManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
	        ActionRequest installReq = new ActionRequest(asset, ctx);
	        ctx.dispatch("asset-install", installReq, new ActionResponse());
	        
            // Index 0 is the text before the first marker, which holds the headers and is not a
            // part.
            for(int i = 1; i < parts.length; i++) {
                String[] splits = parts[i].split(mimeBodyPartContentSeparator);
                String contentType = splits[0];               // Content-Type: application/ics
            	// The value is the text between the first and second colon, trimmed, so
            	// "Content-Type: text/html\r\n" gives "text/html".
            	String contentTypeValue = contentType.split(":")[1].trim();
                // The whole line without its CRLF becomes the map key for non-HTML, non-calendar
                // parts, and its header value is taken from it again when the part is built.
                contentType = contentType.replace(EOL,"");
                // Each img is resolved to a file, attached inline under a random content ID, and
                // its src rewritten to "cid:"; an image that cannot be resolved is removed from
                // the document.
                if("text/html".equalsIgnoreCase(contentTypeValue)) {
                    Document doc = Jsoup.parse(splits[1]);
                    Elements images = doc.getElementsByTag("img");
                    // The map is kept per HTML part, so images sharing a src reuse one attachment
                    // and one content ID.
                    Map<String, String> srcToCidMap = new HashMap <String, String>();
                    for (Element image:images) {
                        String src = image.attr("src");
                        String cid = null;
                        
                        if (srcToCidMap.containsKey(src)) {
                            cid = srcToCidMap.get(src);
                        } else {  
                            logger.info("Trying to substitute image from Connect");
                            String elementId = image.attr("id");
                            String imageFile = null;
                            // Lookup by element id: known ids select an event-detail image column,
                            // or the account logo. The event-detail row is fetched again for each
                            // new image that has an id.
                            if ((imageFile == null) && (elementId != null) && (!elementId.isEmpty())) {
                                Row eventDetail = ctx.fetch(new EventDetail(scoId));
                                String localFile = null;
                                if ("event_banner_small_img".equals(elementId)) {
                                     localFile =  eventDetail.getString(EventDetail.IMG_EVENT_BANNER_SMALL);
                                } else if ("event_banner_large_img".equals(elementId)) {
                                    localFile =  eventDetail.getString(EventDetail.IMG_EVENT_BANNER_LARGE);
                                } else if ("speaker_img".equals(elementId)) {
                                   localFile =  eventDetail.getString(EventDetail.IMG_SPEAKER);
                                } else if ("event_logo_img".equals(elementId)) {
                                    localFile =  eventDetail.getString(EventDetail.IMG_EVENT_LISTING);
                                } else if ("account_logo_img".equals(elementId)) {
                                    imageFile = getAccountLogoImageFile(ctx, scoId);
                                }
                                // Event-detail images are looked up in the installed asset only
                                // when the asset exists and a column was chosen.
                                if ((asset != null) && (localFile != null) && (imageFile == null)) {
                                    imageFile = EventManager.getAsset(ctx, asset, localFile);
                                }
                            }

                            if ((imageFile == null) && (src != null) && (!src.isEmpty()) && (src.startsWith("http"))) {
                                URL url = new URL(src);
                                String localFile = null;
                                StringTokenizer st = new StringTokenizer(url.getFile(), "/");
                                while ( st.hasMoreTokens() ) {
                                   localFile =  st.nextToken();
                                }
                                if("banner_logo.png".equals(localFile)) {
                                    imageFile = getAccountLogoImageFile(ctx, scoId);
                                 } else if((asset != null) && (localFile != null)){
                                    imageFile = EventManager.getAsset(ctx, asset, localFile);
                                }
                             }
                             
                             if (imageFile == null) {
 	                            logger.info("Image not in Connect content, it should be present in the downloaded template zip from CQ");
 	                            // Last resort is the downloaded template folder; resolveInFolder
 	                            // returns null when the src would lead outside that folder.
 	                            imageFile = resolveInFolder(richEmailAssets, src);
                             }

                            // An image with no file, or whose file is missing on disk, is removed,
                            // and its cid stays null so no src is rewritten.
                            if((imageFile == null) || imageFile.isEmpty() || !new File(imageFile).exists()) {
                                image.remove();
                            } else {
								// The content ID is the hex form of a random double's bit pattern;
								// for example 0.5 would give "3fe0000000000000".
								cid = Long.toHexString(Double.doubleToLongBits(Math.random()));
								MimeBodyPart mimeBodyPartHtmlImage  = new MimeBodyPart();
								String style = image.attr("style");
								Map<String, String> styleMap = styleToMap(style);
								File rescaledImage;
								String width = null;
								String height = null;
								File imageFileObject = new File(imageFile);
								
								// The rescaled copy goes next to the original with a "rescaled-"
								// prefix, e.g. /t/logo.png becomes /t/rescaled-logo.png.
								rescaledImage = new File(imageFileObject.getParent(),"rescaled-"+imageFileObject.getName());
								
								Pattern p = Pattern.compile("\\d+");
								
								// This keeps the first run of digits in the CSS value, so "120px"
								// gives "120" and "12.5em" gives "12". A value with no digits
								// leaves the value null.
								if(styleMap.containsKey("width")) {
									Matcher m = p.matcher(styleMap.get("width"));
									width = m.find() ? m.group() : null;
								}
								if(styleMap.containsKey("height")) {
									Matcher m = p.matcher(styleMap.get("height"));
									height = m.find() ? m.group() : null;
								}
								
								DataSource source;
								// The boolean returned by FileUtil.reScaleImage decides whether
								// the rescaled file or the original is attached; width and height
								// may be null here.
								if(FileUtil.reScaleImage(width,height,imageFile,rescaledImage.getAbsolutePath())) {
								  source = new FileDataSource(rescaledImage);
								} else {
								  source = new FileDataSource(imageFile);
								}
								
								mimeBodyPartHtmlImage.setDataHandler(new DataHandler(source));
								

								// MIME needs the Content-ID in angle brackets, while the HTML
								// refers to it as "cid:" plus the bare ID.
								mimeBodyPartHtmlImage.setContentID("<" + cid + ">");
								mimeBodyPartHtmlImage.setDisposition("inline");
								// The file name always comes from the original file, even when the
								// rescaled copy is attached.
								mimeBodyPartHtmlImage.setFileName(new File(imageFile).getName());
								imageBodyParts.add(mimeBodyPartHtmlImage);
								srcToCidMap.put(src, cid);
                            }
                        }
                        if(cid != null && !cid.isEmpty()) {
                          image.attr("src", "cid:"+cid);
                        }
                    }
                    // doc.toString() serializes the changed document; a later text/html part
                    // replaces an earlier one.
                    htmlText = doc.toString();
                } else if (contentTypeValue.startsWith("text/calendar") ) {
                    // Calendar content is kept as written; a later calendar part replaces an
                    // earlier one.
                    iCalText = splits[1];
                } else {
                	// Parts are keyed by their cleaned content-type line, so two parts with
                	// identical lines keep only the last one.
                	otherTextBodyParts.put(contentType, splits[1]);
				}
        	}
        	
        	// Resulting tree: mixed holds a related part (the HTML followed by its images), then
        	// the optional calendar file, then the other parts. The HTML part is added even when
        	// empty.
        	MimeMultipart mimeMultipart = new MimeMultipart();
            mimeMultipart.setSubType("mixed");

            MimeBodyPart mimeBodyPartHTML =  new MimeBodyPart();
			
            MimeMultipart mimeMultipartRelated = new MimeMultipart();
            mimeMultipartRelated.setSubType("related");

            MimeBodyPart mimeBodyPartTextHtml =  new MimeBodyPart();
            
            mimeBodyPartTextHtml.setText(htmlText, "UTF-8", "html");
            mimeMultipartRelated.addBodyPart(mimeBodyPartTextHtml);
			
            	for(MimeBodyPart mimeBodyPartHtmlImage : imageBodyParts) {
               		mimeMultipartRelated.addBodyPart(mimeBodyPartHtmlImage);
           		}
			
            mimeBodyPartHTML.setContent(mimeMultipartRelated);
            mimeMultipart.addBodyPart(mimeBodyPartHTML);
			
            // The calendar part is attached only when non-empty, as an octet-stream file named
            // connect.ics.
            if (!"".equals(iCalText)) {
               MimeBodyPart mimeBodyPartIcal = new MimeBodyPart();

               DataSource ds = new ByteArrayDataSource(iCalText.getBytes("UTF-8"), "application/octet-stream");

               mimeBodyPartIcal = new MimeBodyPart();
               mimeBodyPartIcal.setDataHandler(new DataHandler(ds));
               mimeBodyPartIcal.setFileName("connect.ics");
               mimeMultipart.addBodyPart(mimeBodyPartIcal);
           	}
			for(Map.Entry<String, String> entry : otherTextBodyParts.entrySet()) {
			  MimeBodyPart otherTextBodyPart = new MimeBodyPart();
			  otherTextBodyPart.setText(entry.getValue());
			  // setText first marks the part as plain text; the header set afterwards replaces
			  // that with the value after the first colon of the stored line.
			  otherTextBodyPart.setHeader("Content-Type", entry.getKey().split(":", 2)[1].trim());
			  mimeMultipart.addBodyPart(otherTextBodyPart);
			}
            mimeMessage.setContent(mimeMultipart);
            
			// saveChanges fills in the derived MIME headers before they are logged below and
			// before sending.
			mimeMessage.saveChanges();
			
	        // Logs the headers of each top-level part for diagnosis; it does not change the
	        // message.
	        Object content = mimeMessage.getContent();
	        if (content instanceof MimeMultipart) {
			   MimeMultipart multipart = (MimeMultipart) content;
			   logger.info("Parts count: " + multipart.getCount());
			   for (int i = 0; i < multipart.getCount(); i ++) {
				   BodyPart part = multipart.getBodyPart(i);
				   logger.info("---- part " + i + " ------");
				   Enumeration<Header> e = part.getAllHeaders();
				   while (e.hasMoreElements()) {
					   Header header = e.nextElement();
					   logger.info(header.getName() + ": " + header.getValue());
				   }
			   }
	        }
            
            Transport.send(mimeMessage);
            logger.info("Email sent in " + (System.currentTimeMillis() - start)/1000.0 + " seconds.");
            return true;
        } catch (MessagingException  e) {
            logger.info("Messaging Exception:"+e.getMessage(), e);
            Exception e2 = e;
            while (e2 != null) {
                if (e2.getCause() instanceof ConnectException ||
                        (e2.getMessage() != null && 
                        e2.getMessage().startsWith("Could not connect"))) {
                    logger.info("sendMail: " + e2.getMessage());
                    return false;
                } else if (e2 instanceof MessagingException) {
                    e2 = ((MessagingException)e2).getNextException();
                } else {
                    e2 = null;
                }
            }
            throw e;
        }
    }

	/**
	 * Finds the banner object for scoId, installs its output asset and returns the path of
	 * images/logos/banner_logo.png inside it. A NoData status from any of these calls falls back
	 * to the same relative path under webCommonPath. Any other failure is logged and gives null,
	 * which lets the caller try its other sources.
	 */
	private static String getAccountLogoImageFile(Context ctx, Id scoId) {
		String imageFile = null;
		String localFile =  "images"+File.separator+"logos"+File.separator+"banner_logo.png";
		
		try {
		  Id accountLogoSco = ScoManager.getWebappBannerForSco(ctx,scoId).getId(Sco.ID);
		  Asset accountLogoAsset = DataManager.getAsset(ctx, accountLogoSco, ScoAsset.TYPE_OUTPUT);

		  ActionRequest accountLogoInstallReq = new ActionRequest(accountLogoAsset, ctx);
		  ctx.dispatch("asset-install", accountLogoInstallReq, new ActionResponse());
		  imageFile = EventManager.getAsset(ctx, accountLogoAsset, localFile);
		  
		 } catch (StatusException.NoData ex) {
			  imageFile = ConfigProperty.webCommonPath + File.separator + localFile;
		 } catch (Exception ex) {
			logger.warn("Cannot get account image logo", ex);
		 }
		return imageFile;
	}

	/**
	 * Canonical paths resolve ".." and links before the check, so a name such as "../x.png" that
	 * escapes the folder gives null. Path.startsWith compares whole name elements, so /t2/a.png
	 * does not count as inside /t. Canonicalization may throw IOException.
	 */
	private static String resolveInFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) ? target.getPath() : null;
	}

	/**
	 * Turns an inline style into a map, e.g. "width: 120px; Height:40px" gives width=120px and
	 * height=40px, with keys trimmed and lower-cased. Only the text between the first and second
	 * colon is kept as the value. Fragments without a colon are skipped, later duplicates win, and
	 * a null style gives an empty map.
	 */
	private static Map<String, String> styleToMap(String style) {
		Map<String, String> styleMap = new HashMap<String, String>();
		if(style == null) {
			return styleMap;
		}
		
		for(String styleFragment : style.split(";")) {
			if(styleFragment.contains(":")) {
				String key = styleFragment.split(":")[0];
				String value = styleFragment.split(":")[1];
				key = ((key != null) ? (key.trim().toLowerCase()):key);
				value = ((value != null) ? (value.trim()):value);
				styleMap.put(key,value);
			}
		}
		return styleMap;
	} 
	
	// replace the first From: line of the email message with the system email
	public static String setFromSystemEmail(String body) {
		// replaceFirst reads $ and \ in this replacement as group references and escapes. A body
		// with no matching From: line comes back unchanged.
		String FROM_SYSTEM = "From: " + ConfigProperty.systemEmail + "\n";
		try {
			Matcher bodyFromMatcher = BODY_FROM_PATTERN.matcher(body);
			String newBody = bodyFromMatcher.replaceFirst(FROM_SYSTEM);
			return newBody;
		} catch (Exception e) {
			// oops, swallow this one, not a fatal error.
			logger.debug("Failed to update 'From:' field in email body to SYSTEM_EMAIL");
		}
		return body;
		
	}
       
    /**
     * Header bytes use utf-8 when encoding is null or utf-8, and iso-8859-1 otherwise, while the
     * caller's encoding is still used for text and charset parameters. For example "windows-1252"
     * gives iso-8859-1 header bytes and a windows-1252 body.
     */
    private static boolean sendMail(String smtpHost, 
                                    String smtpUser, 
                                    String smtpPwd, 
                                    String body,
                                    String envelopeFrom,
                                    String encoding,
                                    boolean isFromSystemEmail,
                                    boolean bcc) throws Exception {
        long start = System.currentTimeMillis();
        String messageEncoding = ENCODING_UTF8;
        if (null == encoding) {
            encoding = ENCODING_UTF8;
            
        } else if (! encoding.equalsIgnoreCase(ENCODING_UTF8)) {
            messageEncoding = ENCODING_RFC822;
        }
        // Applied before header parsing, so headers and body both get the character replacements.
        body = fixUnicode(body);
        try {
            Properties props = new Properties();
            props.putAll(System.getProperties());
            props.put("mail.smtp.host", smtpHost);
            
            // The SMTP envelope sender is the system address for system mail, and otherwise the
            // address extracted from the From: line.
            if(isFromSystemEmail) {
                props.put("mail.smtp.from", ConfigProperty.systemEmail);
            } else {
                props.put("mail.smtp.from", envelopeFrom);
            }
            props.put("mail.smtp.connectiontimeout", ConfigProperty.smtpConnectionTimeout);
            props.put("mail.smtp.timeout", ConfigProperty.smtpIOTimeout);

            Session session = null;
            if (smtpUser != null && smtpUser.length() > 0) {
                // need to authenticate?
                props.put("mail.smtp.auth", "true");
                session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPwd));
            } else {
                props.put("mail.smtp.auth", "false");
                session = Session.getInstance(props, null);
            }
          
            // Element 0 is the rebuilt header text; element 1 is the body as a String, or the
            // MimeMultipart filled by parseMultipart.
            Object[] parts = getParts(body, encoding);
            // The MimeMessage parses the rebuilt header block from bytes; the content set next
            // replaces whatever body that parse produced.
            MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(((String)parts[0]).getBytes(messageEncoding)));
            message.setSentDate(new Date());
            if (parts[1] instanceof String) {
            	message.setText((String)parts[1], encoding);
            } else {
            	message.setContent((Multipart)parts[1]);
            }
            // setRecipient replaces any BCC taken from the body with the configured BCC_EMAIL, and
            // only when the flag is set and that value is non-empty.
            if(bcc && ConfigProperty.propertyMap.containsKey("BCC_EMAIL") &&
        		ConfigProperty.propertyMap.get("BCC_EMAIL").length() > 0) {
            	message.setRecipient(MimeMessage.RecipientType.BCC, new InternetAddress(ConfigProperty.propertyMap.get("BCC_EMAIL")));
            }
			
			message.saveChanges();
			
	        Object content = message.getContent();
	        if (content instanceof MimeMultipart) {
			   MimeMultipart multipart = (MimeMultipart) content;
			   logger.info("Parts count: " + multipart.getCount());
			   for (int i = 0; i < multipart.getCount(); i ++) {
				   BodyPart part = multipart.getBodyPart(i);
				   logger.info("---- part " + i + " ------");
				   Enumeration<Header> e = part.getAllHeaders();
				   while (e.hasMoreElements()) {
					   Header header = e.nextElement();
					   logger.info(header.getName() + ": " + header.getValue());
				   }
			   }
	        }
	        
            Transport.send(message);
                                                                
            logger.info("Email sent in " + (System.currentTimeMillis() - start)/1000.0 + " seconds.");
            return true;
        } catch (MessagingException  e) {
            // Here a link counts as a connection failure when it is itself an IOException or its
            // message starts with "Could not connect"; then false is returned instead of throwing.
            Exception e2 = e;
            while (e2 != null) {
                if (e2 instanceof IOException ||
                        (e2.getMessage() != null && 
                        e2.getMessage().startsWith("Could not connect"))) {
                    logger.info("sendMail: " + e2.getMessage());
                    return false;
                } else if (e2 instanceof MessagingException) {
                    e2 = ((MessagingException)e2).getNextException();
                } else {
                    e2 = null;
                }
            }
            throw e;
        }
    }
  
    /**
     * Rebuilds each header as "Name: value" with the value encoded in the caller's charset, up to
     * the blank line. Header names match case-insensitively here. Values in braces on To, From,
     * Sender, Reply-to and Bcc are emptied. Text that runs out without a blank line returns the
     * headers with an empty body.
     */
    private static Object[] getParts(String body, String encoding) throws Exception {
        StringBuilder result = new StringBuilder();
        String contentType = null;
        MimeMultipart multipart = null;
        // normalize all newlines
        body = EOL_PATTERN.matcher(body).replaceAll(EOL);
        while (body.length() > 0) {
            int eol = body.indexOf(EOL);
            if (eol < 0) {
                throw new Exception("E-mail has no body?");
            }
            String header = body.substring(0, eol);
            body = body.substring(eol + EOL.length());
            String[] pair = header.split("\\s*:\\s*", 2);
            if (pair.length > 1) {
            	if (pair[0].equalsIgnoreCase("Content-Type")) {
                		contentType = pair[1];
                    // check if multipart
                    if (contentType.startsWith("multipart/")) {
                        // "multipart/" is ten characters long, so "multipart/alternative;
                        // boundary=\"b1\"" gives the subtype "alternative", and "multipart/mixed"
                        // with no parameters gives "mixed".
                        int p = contentType.indexOf(';');
                        String subType = (p <= 0) ? contentType.substring(10) : contentType.substring(10,p);
                        multipart = new MimeMultipart(subType);
                    } else if (textNoCharset(contentType)) {
                        // add charset
                        pair[1] = contentType + "; charset=" + encoding;
                    }
                 } else if (pair[0].equalsIgnoreCase("To")) {
                     if (pair[1].startsWith("{") && (pair[1].endsWith("}"))) {
                  	pair[1] = "";    // cause the To: header to get removed....
                  }
              } else if (pair[0].equalsIgnoreCase("From")) {
                  if (pair[1].startsWith("{") && (pair[1].endsWith("}"))) {
                  	pair[1] = "";    // cause the From: header to get removed....
                  }
              } else if (pair[0].equalsIgnoreCase("Sender")) {
                  if (pair[1].startsWith("{") && (pair[1].endsWith("}"))) {
                  	pair[1] = "";    // cause the Sender: header to get removed....
                  }
              } else if (pair[0].equalsIgnoreCase("Reply-to")) {
                  if (pair[1].startsWith("{") && (pair[1].endsWith("}"))) {
                  	pair[1] = "";    // cause the Reply-to: header to get removed....
                  }
              } else if (pair[0].equalsIgnoreCase("Bcc")) {
                  if (pair[1].startsWith("{") && (pair[1].endsWith("}"))) {
                  	pair[1] = "";    // cause the Bcc: header to get removed....
                  }
            }
                result.append(pair[0]);
                result.append(": ");
                // encodeText leaves ASCII values unchanged and encodes the rest in the caller's
                // charset; an emptied placeholder is written as "Name: " with an empty value.
                result.append(MimeUtility.encodeText(pair[1], encoding, null));
                result.append(EOL);
            }
            // At the blank line, a multipart body is handed with its original Content-Type to
            // parseMultipart and body becomes null. Otherwise a missing Content-Type is added as
            // plain text in the chosen charset, and the separator CRLF is dropped from the body.
            if (body.startsWith(EOL)) {
                if (null != multipart) {
                    parseMultipart(multipart, body, contentType, encoding);
                    body = null;
				} else {
					if (contentType == null) {
						// no content type => plain text
						result.append("Content-Type: text/plain; charset=");
						result.append(encoding);
					}
		            body = body.substring(EOL.length());
                }
                break;
            }
        }
        if (null != body) {
            return new String[] {result.toString(), body};
        } else if (null != multipart) {
            return new Object[] {result.toString(), multipart};
        } else {
        	return new String[] {result.toString(), null};
        }
    }
    
    /**
     * Returns true only for a text/ type with no parameters, compared in lower case: "TEXT/HTML"
     * gives true, "text/plain; format=flowed" gives false.
     */
    private static boolean textNoCharset(String header) {
        String[] options = header.trim().toLowerCase().split("\\s*;\\s*");
        if (! options[0].startsWith("text/")) return false;
        for (int i=1; i<options.length; i++) {
            if (options[i].startsWith("charset=")) {
            } else if (options[i].startsWith("file=")) {
            }
        }
        return options.length == 1;
    }
    
    public static void parseMultipart(MimeMultipart multipart, String body, String contentType, String encoding) throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader(body));
        StringBuilder buffer = new StringBuilder();
        // The boundary must be quoted and be the only quoted value: 'multipart/mixed;
        // boundary="b1"' splits into two pieces and gives the line prefix "--b1"; any other form
        // throws.
        String[] splits = contentType.split("\"");
        // "^...; boundary="xyz""
        if (splits.length == 2 && splits[0].endsWith("boundary=")) {
            String boundary = "--"+splits[1];
            String line;
            boolean encode = false;
            MimeBodyPart part = null;
            contentType = null; 
            while ((line = reader.readLine()) != null) {
                // Lines before the first boundary are dropped because no part is open yet; each
                // later boundary commits the part buffered so far.
                if (line.startsWith(boundary)) {
                    // commit previous part
                    if (null != part) {
	                	// Text whose header lacked a charset is set in the caller's encoding, and
	                	// the rest with JavaMail's default.
	                	if (encode) {
	                		part.setText(buffer.toString(), encoding);
	                    } else {
	                		part.setText(buffer.toString());
	                    }
		                // setText marks the part as plain text, so the declared Content-Type is
		                // set again afterwards.
		                if(null != contentType) {
	                		part.setHeader("Content-Type", contentType);
	            		}
	                    multipart.addBodyPart(part);
                    }
                    // The text right after the boundary being exactly "--" marks the closing
                    // boundary, e.g. "--b1--".
                    if (line.substring(boundary.length()).equals("--")) {
                        // final boundary reached
                        break;
                    }
                    // open new part
                    part = new MimeBodyPart();
                    encode = false;
                    contentType = null;		// assume text plain if not set
                    buffer.setLength(0);
                    // Part headers run up to the first empty line; a text type without a charset
                    // gets one appended and turns on encoding for that part.
                    while ((line = reader.readLine()).length() > 0) {
                        String[] pair = line.split("\\s*:\\s*", 2);
                        if (pair[0].equalsIgnoreCase("Content-Type")) {
                            if (textNoCharset(pair[1])) {
                                // add charset
                                encode = true;
                                pair[1] = pair[1] + "; charset=" + encoding;
                            }
                            contentType = pair[1];
                       }
                        part.setHeader(pair[0], pair[1]);
                    }
                    // Skips appending, so the blank line that ends the part headers is not added
                    // to the content.
                    continue;
                }
                // Each content line is stored with CRLF, so a part's text ends with the line break
                // that came before the next boundary.
                buffer.append(line).append(EOL);
            }
        } else {
            throw new Exception("Invalid multipart header: " + contentType);
        }
    }
    
    /**
     * Accepts a comma-separated list that passes strict parsing, and also needs at least one '@'
     * somewhere in the whole string, so input lacking one is rejected even when parsing succeeds.
     */
    public static boolean validateEmail(String email) {
    	try {
    		InternetAddress.parse(email, true);
    	} catch (AddressException e) {
    		return false;
    	}
    	if (email.indexOf('@') == -1) {
    		return false;
    	}
        return true;
    }

    /**
     * Replaces a few special characters that cause e-mail encoding problems
     * with their more common equivalents (e.g. FFE0 to CENT SIGN, FFE1 to POUND SIGN,
     * FFE2 to NOT SIGN, 2225 to DOUBLE VERTICAL LINE, FF0D to MINUS SIGN).
     */
    public static String fixUnicode(String source) {
        // Each replace swaps one character for another, so the length is unchanged; no target
        // character is also a source, so the order of the chained calls does not matter.
        return source.replace('\uff5e','\u301c')
        		.replace('\u2225','\u2016')
				.replace('\uff0d','\u2212')
                .replace('\uffe0','\u00a2')
                .replace('\uffe1','\u00a3')
                .replace('\uffe2','\u00ac');
    }
}
