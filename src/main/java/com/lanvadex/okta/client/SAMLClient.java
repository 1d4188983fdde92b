/*
 * Validates one base64 SAML Response in a fixed order: parse, root element and Success status,
 * Destination, then a signature on the response or else on the assertion (decrypted if needed).
 * Next come the issuer, the validity windows, audience and recipient, and last the recording of
 * the assertion ID so it can't be accepted twice. Each failed check throws a SAMLException, so a
 * caller gets either a fully checked AttributeSet or an exception. The SP key is needed only for
 * encrypted assertions.
 */
package com.lanvadex.okta.client;

import com.adobe.connect.dal.SAMLIDPDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks a SAML 2.0 Response posted to this service provider: success status, destination, the identity
 * provider's signature over the response or the assertion, issuer, time window, audience, recipient and
 * one-time use; an encrypted assertion is decrypted with the SP key. Gives the subject and attributes.
 */
public class SAMLClient {
    /**
     * Namespace URIs of SAML 2.0 protocol and assertion elements; child matches on namespace and
     * local name, so element prefixes don't matter.
     */
    static final String P = "urn:oasis:names:tc:SAML:2.0:protocol", A = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String DS = XMLSignature.XMLNS;
    /**
     * Clock tolerance in seconds, applied at both ends of every validity window.
     */
    private static final long SKEW_SECONDS = 180;
    private final SPConfig sp;
    private final IdPConfig idp;
    private final PrivateKey spKey;

    static {
        // The Apache XML Security library must be initialised before decrypt uses XMLCipher.
        org.apache.xml.security.Init.init();
    }

    public SAMLClient(SPConfig sp, IdPConfig idp, Certificate spCert, PrivateKey spKey) {
        this.sp = sp;
        this.idp = idp;
        this.spKey = spKey;
    }

    public SAMLClient(SPConfig sp, IdPConfig idp, String accountId) {
        this(sp, idp, null, null);
    }

    public AttributeSet validateResponse(String encoded) throws SAMLException {
        if (encoded == null || encoded.isEmpty())
            throw new SAMLException("No SAMLResponse");
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // Any DOCTYPE makes parsing fail, so entity declarations never expand; the failure is
            // reported as a malformed response.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
        } catch (Exception e) {
            throw new SAMLException("Malformed SAMLResponse", e);
        }
        Element resp = doc.getDocumentElement();
        if (!P.equals(resp.getNamespaceURI()) || !"Response".equals(resp.getLocalName()))
            throw new SAMLException("Not a SAML Response");
        Element status = child(child(resp, P, "Status"), P, "StatusCode");
        // Only the top-level StatusCode is read, and its Value must end with :Success, as in
        // urn:oasis:names:tc:SAML:2.0:status:Success.
        if (status == null || !status.getAttribute("Value").endsWith(":Success"))
            throw new SAMLException("Identity provider reported failure");
        String dest = resp.getAttribute("Destination");
        // Destination is optional; when present, it must equal the SP's assertion consumer URL
        // exactly.
        if (!dest.isEmpty() && !dest.equals(sp.getAcsUrl()))
            throw new SAMLException("Response meant for " + dest);
        // Declaring ID as an ID attribute lets a signature reference such as #abc resolve to this
        // element.
        resp.setIdAttribute("ID", true);
        boolean respSigned = signed(resp, idp);
        Element assertion = child(resp, A, "Assertion");
        if (assertion == null)
            assertion = decrypt(child(resp, A, "EncryptedAssertion"));
        assertion.setIdAttribute("ID", true);
        // A valid response signature covers everything inside the response, so the assertion's own
        // signature is needed only when the response has none.
        if (!respSigned && !signed(assertion, idp))
            throw new SAMLException("Response is not signed by the identity provider");
        Element issuer = child(assertion, A, "Issuer");
        // With no entity id configured, the issuer isn't checked; otherwise the trimmed Issuer
        // text must match it exactly.
        if (idp.getEntityId() != null && (issuer == null || !idp.getEntityId().equals(issuer.getTextContent().trim())))
            throw new SAMLException("Assertion from another issuer");
        Instant now = Instant.now();
        Element cond = child(assertion, A, "Conditions");
        Instant until = null;
        if (cond != null) {
            checkWindow(cond, now);
            // The Conditions expiry, when present, sets how long the ID is kept for the
            // one-time-use check.
            until = time(cond, "NotOnOrAfter");
            Element ar = child(cond, A, "AudienceRestriction");
            if (ar != null && !audienceOk(ar))
                throw new SAMLException("Assertion meant for another audience");
        }
        Element subject = child(assertion, A, "Subject");
        Element nameId = child(subject, A, "NameID");
        if (nameId == null)
            throw new SAMLException("Assertion has no subject");
        Element scd = child(child(subject, A, "SubjectConfirmation"), A, "SubjectConfirmationData");
        if (scd != null) {
            checkWindow(scd, now);
            String recipient = scd.getAttribute("Recipient");
            if (!recipient.isEmpty() && !recipient.equals(sp.getAcsUrl()))
                throw new SAMLException("Assertion meant for recipient " + recipient);
            until = until == null ? time(scd, "NotOnOrAfter") : until;
        }
        // The SubjectConfirmationData expiry is used only when Conditions gave none. With neither,
        // the ID is kept for an hour from now.
        useOnce(assertion.getAttribute("ID"), until == null ? now.plusSeconds(3600) : until);
        Map<String, List<String>> attrs = new HashMap<>();
        // Attributes are collected from anywhere inside the assertion, not only from an
        // AttributeStatement.
        NodeList as = assertion.getElementsByTagNameNS(A, "Attribute");
        for (int i = 0; i < as.getLength(); i++) {
            Element a = (Element) as.item(i);
            // Names are lower-cased, so Email and email merge into one list, and callers must look
            // them up in lower case.
            List<String> vals = attrs.computeIfAbsent(a.getAttribute("Name").toLowerCase(), k -> new ArrayList<>());
            NodeList vs = a.getElementsByTagNameNS(A, "AttributeValue");
            for (int j = 0; j < vs.getLength(); j++)
                vals.add(vs.item(j).getTextContent().trim());
        }
        return new AttributeSet(nameId.getTextContent().trim(), attrs);
    }

    private Element decrypt(Element enc) throws SAMLException {
        if (enc == null)
            throw new SAMLException("Response has no assertion");
        if (spKey == null)
            throw new SAMLException("Encrypted assertion but no service provider key");
        try {
            // XMLCipher gets the SP key as the key-encryption key and replaces EncryptedData with
            // the plaintext, which is then found as the Assertion child.
            Element data = child(enc, "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
            XMLCipher cipher = XMLCipher.getInstance();
            cipher.init(XMLCipher.DECRYPT_MODE, null);
            cipher.setKEK(spKey);
            cipher.doFinal(enc.getOwnerDocument(), data);
            Element a = child(enc, A, "Assertion");
            // The decrypted assertion takes the EncryptedAssertion's place in the document, so
            // later lookups treat it like a plain one.
            enc.getParentNode().replaceChild(a, enc);
            return a;
        } catch (Exception e) {
            throw new SAMLException("Unable to decrypt the assertion", e);
        }
    }

    /** The element carries an enveloped signature over itself (whole element) that the IdP's key verifies. */
    static boolean signed(Element el, IdPConfig idp) throws SAMLException {
        Element sig = child(el, DS, "Signature");
        if (sig == null)
            return false;
        try {
            // The key comes from the IdP certificate file, so a missing certificate throws a
            // SAMLException instead of returning false.
            DOMValidateContext vc = new DOMValidateContext(idp.getCertificate().getPublicKey(), sig);
            vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc);
            List<?> refs = s.getSignedInfo().getReferences();
            // Exactly one reference, naming this element's own ID (ID abc needs URI #abc), is
            // required; a signature over any other element returns false.
            if (refs.size() != 1 || !("#" + el.getAttribute("ID")).equals(((Reference) refs.get(0)).getURI()))
                return false;
            return s.validate(vc);
        } catch (SAMLException e) {
            // Certificate errors from IdPConfig pass through unchanged instead of being reported
            // as an unreadable signature.
            throw e;
        } catch (Exception e) {
            throw new SAMLException("Unreadable signature", e);
        }
    }

    private boolean audienceOk(Element ar) {
        URI acs = URI.create(sp.getAcsUrl());
        // Besides the SP entity id, the ACS URL's scheme and authority are accepted, with or
        // without a trailing slash; the port is kept and the path dropped.
        String origin = acs.getScheme() + "://" + acs.getAuthority();
        NodeList auds = ar.getElementsByTagNameNS(A, "Audience");
        for (int i = 0; i < auds.getLength(); i++) {
            String a = auds.item(i).getTextContent().trim();
            if (a.equals(sp.getEntityId()) || a.equals(origin) || a.equals(origin + "/"))
                return true;
        }
        return false;
    }

    private static void checkWindow(Element e, Instant now) throws SAMLException {
        Instant nb = time(e, "NotBefore"), na = time(e, "NotOnOrAfter");
        // With the 180-second skew, a NotBefore of 10:00:00 is met from 09:57:00 on, and a
        // NotOnOrAfter of 10:05:00 rejects from 10:08:00 on.
        if (nb != null && now.plusSeconds(SKEW_SECONDS).isBefore(nb))
            throw new SAMLException("Assertion not yet valid");
        if (na != null && !now.minusSeconds(SKEW_SECONDS).isBefore(na))
            throw new SAMLException("Assertion expired");
    }

    private static Instant time(Element e, String attr) {
        String v = e.getAttribute(attr);
        // An absent attribute reads as empty, which means no bound; any other value is parsed with
        // Instant.parse.
        return v.isEmpty() ? null : Instant.parse(v);
    }

    /** Records the assertion id until it expires; a second use is refused. */
    private void useOnce(String id, Instant until) throws SAMLException {
        Context ctx = new Context("SAMLClient");
        try {
            try {
                // The lookup throws NoData when the ID is unknown; finding the ID means the
                // assertion was seen before.
                SAMLIDPDAL.getNonceForReplayAttack(ctx, idp.getAccountId(), id);
                throw new SAMLException("Assertion already used");
            } catch (StatusException.NoData fresh) {
                // The ID is saved for this account together with the expiry computed in
                // validateResponse.
                SAMLIDPDAL.saveNonce(ctx, idp.getAccountId(), id, java.util.Date.from(until));
            }
        } catch (SAMLException e) {
            throw e;
        } catch (Exception e) {
            throw new SAMLException("Unable to record the assertion", e);
        } finally {
            try {
                ctx.close();
            } catch (Exception e) {
                // nothing left to release
            }
        }
    }

    static Element child(Element parent, String ns, String name) {
        // A null parent gives null, so nested calls such as child(child(resp, ...), ...) can be
        // chained and checked once.
        if (parent == null)
            return null;
        // Only direct element children are matched, and the first match wins.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }
}
