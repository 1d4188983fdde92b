/*
 * Checks SAMLClient.validateResponse and the sign-in servlet with SAML responses built and signed
 * inside the test. Setup makes an RSA key pair with the JDK's keytool and writes its certificate
 * as PEM under ConfigProperty.keysPath twice. One copy is for the run-specific ACCOUNT used by
 * direct client calls; the other is for account 910500, which the servlet finds by the request's
 * Host. It also inserts that account, its identity provider, and a principal and user matching the
 * assertion's NameID. The database keeps used assertions against replays, so each response gets a
 * fresh ID built from a digit and ACCOUNT. Teardown deletes the files and rows.
 */
package com.lanvadex.okta.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.airspeed.main.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The SAML response checks, with an identity provider key made for the test and the program's database for replays. */
class SAMLClientTest {
    /**
     * ACS is what the client is built with and what the responses carry as Destination and
     * Recipient; ISSUER must match the entity id in the client's identity provider row.
     */
    private static final String ACS = "https://connect.example.com/saml/cps", ISSUER = "http://idp.example.com/x";
    /**
     * Differs per run: with nanoTime 123456789012 the remainder is 56790246, giving 956790246.
     * nanoTime can be negative, so the range runs from 800000002 to 999999998.
     */
    private static final String ACCOUNT = String.valueOf(900000000L + System.nanoTime() % 99999999L);
    private static PrivateKey key;
    private static X509Certificate cert;
    private static File pem;


    /**
     * The servlet sees plain http and the Host header, so its own ACS URL is HOST_ACS rather than
     * ACS.
     */
    private static final String HOST = "saml910.example", HOST_ACS = "http://" + HOST + "/saml/cps";
    private static File accountPem;

    @BeforeAll
    static void start() throws Exception {
        // the sign-in servlet finds the account by the request's host
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
        // The property set above lets HttpClient send a Host header in post.
        TestServer.start();
        // The account copies zone_id from account 7, so that account must already exist. Its
        // domain_name is HOST, and the principal's login equals the assertion's NameID.
        TestServer.sql("INSERT INTO pps_accounts (account_id, name, domain_name, type, status, zone_id, date_created, date_modified) "
                        + "SELECT 910500, 'saml910', '" + HOST + "', 0, 'L', zone_id, now(), now() FROM pps_accounts WHERE account_id = 7",
                "INSERT INTO pps_saml_idp (account_id, entity_id, login_url, on_demand_user_provisioning, auto_redirect) "
                        + "VALUES (910500, '" + ISSUER + "', 'http://idp.example.com/sso', 0, 0)",
                "INSERT INTO pps_principals (principal_id, account_id, name, type, has_children, is_primary, is_hidden, login, ext_login, tos_status) "
                        + "VALUES (910501, 910500, 'John Doe', 0, 0, 0, 0, 'jdoe@example.com', 'jdoe@example.com', 'N')",
                "INSERT INTO pps_users (user_id) VALUES (910501)");
        // Only the unique name is kept; keytool is left to create the file, because it rejects an
        // existing empty keystore file.
        File ks = File.createTempFile("idp", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "idp", "-dname", "CN=idp", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-validity", "2")
                .inheritIO().start();
        // A non-zero exit means no keystore was written, so the test stops here.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The keystore is read into memory before the file is deleted just below.
        store.load(new ByteArrayInputStream(Files.readAllBytes(ks.toPath())), "secret".toCharArray());
        ks.delete();
        key = (PrivateKey) store.getKey("idp", "secret".toCharArray());
        cert = (X509Certificate) store.getCertificate("idp");
        // The file name carries ACCOUNT, the same id client() gives to IdPConfig.
        pem = new File(ConfigProperty.keysPath, "saml-idp-" + ACCOUNT + ".pem");
        // The MIME encoder wraps the base64 at 76 characters, giving the usual line-wrapped PEM
        // body.
        Files.writeString(pem.toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        accountPem = new File(ConfigProperty.keysPath, "saml-idp-910500.pem");
        Files.copy(pem.toPath(), accountPem.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterAll
    static void stop() throws Exception {
        // Rows go in child-to-parent order: sessions, users, principals, identity provider,
        // account, then stored assertions for both account ids.
        pem.delete();
        accountPem.delete();
        TestServer.sql("DELETE FROM pps_user_sessions WHERE user_id = 910501", "DELETE FROM pps_users WHERE user_id = 910501",
                "DELETE FROM pps_principals WHERE principal_id = 910501", "DELETE FROM pps_saml_idp WHERE account_id = 910500",
                "DELETE FROM pps_accounts WHERE account_id = 910500", "DELETE FROM pps_saml_assertions WHERE account_id IN (910500, " + ACCOUNT + ")");
        TestServer.stop();
        // If the PostgreSQL driver is left unregistered after the stop, it is registered again for
        // whatever runs next in the JVM.
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    /**
     * Built without a certificate and key, unlike the client in
     * signedResponseWithEncryptedAssertionIsTaken, which gets them to decrypt.
     */
    private static SAMLClient client() throws Exception {
        Row idp = Row.emptyRow();
        idp.set(SAMLIDPProvider.ENTITY_ID, ISSUER);
        idp.set(SAMLIDPProvider.LOGIN_URL, "http://idp.example.com/sso");
        return new SAMLClient(new SPConfig(ACS), new IdPConfig(ACCOUNT, idp), ACCOUNT);
    }

    /** A response with one assertion about jdoe, signed over the assertion unless tamper says otherwise. */
    private static String response(String id, String audience, Instant notOnOrAfter, boolean tamper) throws Exception {
        return response(id, ACS, audience, notOnOrAfter, tamper);
    }

    /**
     * The response ID is "r" plus id and the assertion ID is "a" plus id; NotBefore is 60 s in the
     * past, and notOnOrAfter bounds both the subject confirmation and the conditions.
     */
    private static String response(String id, String acs, String audience, Instant notOnOrAfter, boolean tamper) throws Exception {
        String xml = "<samlp:Response xmlns:samlp=\"" + SAMLClient.P + "\" ID=\"r" + id + "\" Version=\"2.0\" Destination=\"" + acs + "\">"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion xmlns:saml=\"" + SAMLClient.A + "\" ID=\"a" + id + "\" Version=\"2.0\"><saml:Issuer>" + ISSUER + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>jdoe@example.com</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData Recipient=\"" + acs + "\" NotOnOrAfter=\"" + notOnOrAfter + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + Instant.now().minusSeconds(60) + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AttributeStatement><saml:Attribute Name=\"FirstName\"><saml:AttributeValue>John</saml:AttributeValue></saml:Attribute>"
                + "<saml:Attribute Name=\"group\"><saml:AttributeValue>Sales</saml:AttributeValue><saml:AttributeValue>QA</saml:AttributeValue>"
                + "</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups and for the
        // signature's canonicalisation.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element assertion = (Element) doc.getElementsByTagNameNS(SAMLClient.A, "Assertion").item(0);
        // Without marking ID as an id attribute, the "#a" reference could not be resolved and
        // signing would fail.
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory sf = XMLSignatureFactory.getInstance("DOM");
        List<Transform> tr = List.of(sf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                sf.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        // The signature goes inside the assertion, right after Issuer and before Subject, where
        // SAML's schema puts it.
        DOMSignContext sc = new DOMSignContext(key, assertion, assertion.getElementsByTagNameNS(SAMLClient.A, "Subject").item(0));
        sf.newXMLSignature(sf.newSignedInfo(sf.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                sf.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(sf.newReference("#a" + id, sf.newDigestMethod(DigestMethod.SHA256, null), tr, null, null))), null).sign(sc);
        // The NameID is changed after signing, so the digest no longer matches the content.
        if (tamper)
            doc.getElementsByTagNameNS(SAMLClient.A, "NameID").item(0).setTextContent("admin");
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        // Returned as base64 of the serialised XML, the form validateResponse and the servlet's
        // SAMLResponse field take.
        return Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signedAssertionGivesSubjectAndAttributesOnce() throws Exception {
        String r = response("1" + ACCOUNT, ACS, Instant.now().plusSeconds(300), false);
        // Each call builds a new client, so the refusal of the same response in the final
        // assertion of this test comes from the stored assertion, not from state in the client
        // object.
        AttributeSet s = client().validateResponse(r);
        assertEquals("jdoe@example.com", s.getNameId());
        assertEquals(List.of("Sales", "QA"), s.getAttributes().get("group"));
        // The attribute named "FirstName" is looked up as "firstname", so the client lower-cases
        // attribute names.
        assertEquals(List.of("John"), s.getAttributes().get("firstname"));
        assertThrows(SAMLException.class, () -> client().validateResponse(r));
    }

    @Test
    void refusesTamperedExpiredAndForeignResponses() throws Exception {
        // In order: tampered NameID, expiry 600 s in the past, an audience other than ACS, and XML
        // that is not a SAML response.
        assertThrows(SAMLException.class, () -> client().validateResponse(response("2" + ACCOUNT, ACS, Instant.now().plusSeconds(300), true)));
        assertThrows(SAMLException.class, () -> client().validateResponse(response("3" + ACCOUNT, ACS, Instant.now().minusSeconds(600), false)));
        assertThrows(SAMLException.class, () -> client().validateResponse(response("4" + ACCOUNT, "https://other.example.com", Instant.now().plusSeconds(300), false)));
        assertThrows(SAMLException.class, () -> client().validateResponse(Base64.getEncoder().encodeToString("<x/>".getBytes(StandardCharsets.UTF_8))));
    }

    /** An identity provider that signs the whole response and encrypts the assertion for the service provider (here with its own key pair). */
    @Test
    void signedResponseWithEncryptedAssertionIsTaken() throws Exception {
        Row idp = Row.emptyRow();
        idp.set(SAMLIDPProvider.ENTITY_ID, ISSUER);
        idp.set(SAMLIDPProvider.LOGIN_URL, "http://idp.example.com/sso");
        // Here the service provider's key pair is the identity provider's own, so cert both
        // encrypts and decrypts.
        SAMLClient client = new SAMLClient(new SPConfig(ACS), new IdPConfig(ACCOUNT, idp), cert, key);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(response("7" + ACCOUNT, ACS, Instant.now().plusSeconds(300), false))));
        Element assertion = (Element) doc.getElementsByTagNameNS(SAMLClient.A, "Assertion").item(0);
        // The assertion's own signature is dropped; the whole response is signed further down
        // instead.
        assertion.removeChild(assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        Element wrapper = doc.createElementNS(SAMLClient.A, "saml:EncryptedAssertion");
        wrapper.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAMLClient.A);
        // The wrapper takes the assertion's place, and the assertion then moves inside it.
        assertion.getParentNode().replaceChild(wrapper, assertion);
        wrapper.appendChild(assertion);
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey aes = kg.generateKey();
        // The AES key is wrapped with RSA-OAEP under the certificate's public key and carried in
        // the KeyInfo of the encrypted data.
        XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_OAEP);
        keyCipher.init(XMLCipher.WRAP_MODE, cert.getPublicKey());
        KeyInfo ki = new KeyInfo(doc);
        ki.add(keyCipher.encryptKey(doc, aes));
        XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
        cipher.init(XMLCipher.ENCRYPT_MODE, aes);
        cipher.getEncryptedData().setKeyInfo(ki);
        // With content false, the whole Assertion element is replaced by EncryptedData inside the
        // wrapper.
        cipher.doFinal(doc, assertion, false);
        Element resp = doc.getDocumentElement();
        // Marking ID as an id attribute lets "#r7" plus ACCOUNT resolve to the response element.
        resp.setIdAttribute("ID", true);
        XMLSignatureFactory sf = XMLSignatureFactory.getInstance("DOM");
        List<Transform> tr = List.of(sf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                sf.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        sf.newXMLSignature(sf.newSignedInfo(sf.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                sf.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(sf.newReference("#r7" + ACCOUNT, sf.newDigestMethod(DigestMethod.SHA256, null), tr, null, null))), null)
                .sign(new DOMSignContext(key, resp, resp.getFirstChild()));
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        AttributeSet s = client.validateResponse(Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals("jdoe@example.com", s.getNameId());
    }

    /**
     * Base64 holds +, / and =, so the value is URL-encoded for the form body; the Host header is
     * what makes the servlet pick account 910500.
     */
    private static String post(String samlResponse) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://localhost:" + ConfigProperty.httpPort + "/saml/cps")).header("Host", HOST)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("SAMLResponse=" + java.net.URLEncoder.encode(samlResponse, StandardCharsets.UTF_8))).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The sign-in servlet of the account the host names: a signed response is taken (its assertion kept against
     * replays) and its subject goes on to the sign-in, which the account's licence check refuses (the error page
     * tells so); a tampered one is not (the error page tells that too).
     */
    @Test
    void signInServletTakesOnlySignedResponses() throws Exception {
        // A valid response passes validation and reaches the sign-in, which the account's licence
        // check refuses with user-not-found.
        assertTrue(post(response("5" + ACCOUNT, HOST_ACS, HOST_ACS, Instant.now().plusSeconds(300), false))
                .contains("<status code=\"okta-auth-error\" subcode=\"user-not-found\"/>"));
        // The tampered response fails validation, which the error page reports as unknown-error.
        assertTrue(post(response("6" + ACCOUNT, HOST_ACS, HOST_ACS, Instant.now().plusSeconds(300), true))
                .contains("<status code=\"okta-auth-error\" subcode=\"unknown-error\"/>"));
        // Only the valid response's assertion is stored; the tampered one adds no row.
        assertEquals("1", TestServer.one("SELECT count(*) FROM pps_saml_assertions WHERE account_id = 910500"));
        // Neither sign-in attempt opened a session for the user.
        assertEquals(null, TestServer.one("SELECT session_id FROM pps_user_sessions WHERE user_id = 910501"));
    }
}
