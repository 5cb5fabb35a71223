/*
 * Implements the client side of a SCEP enrollment with Bouncy Castle CMS. Helpers build an
 * RSA-signed self-signed certificate (temporary) and a PKCS#10 request (csr). request encrypts the
 * CSR to a recipient certificate and signs the envelope with a sender key, tagging it with an ID
 * from transaction and a nonce from nonce. response checks the signed reply against a pinned RA
 * certificate, that same ID and nonce, then reports pending or failed, or decrypts the issued
 * certificate with the device key and checks its chain through validateChain against pinned roots.
 * The caller must keep the keys, transaction and nonce between request and response.
 */
package ru.evtevex.uem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

final class ScepProtocol {
    /**
     * Shared Bouncy Castle provider instance passed explicitly to the CMS, certificate and AES
     * cipher builders, so those operations don't depend on which providers are registered
     * globally.
     */
    static final Provider BC = new BouncyCastleProvider();
    /**
     * OIDs of the signed SCEP attributes: request writes MESSAGE, TRANSACTION and SENDER, and
     * response reads all five through attribute.
     */
    static final ASN1ObjectIdentifier MESSAGE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2"),
            STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3"),
            SENDER = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5"),
            RECIPIENT = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.6"),
            TRANSACTION = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");

    /**
     * Returns 16 random bytes; request and response both insist on exactly this length, and the
     * same array must later be passed to response as expectedNonce, because the reply must echo it
     * as its recipient nonce.
     */
    static byte[] nonce() {
        byte[] value = new byte[16]; new SecureRandom().nextBytes(value); return value;
    }

    /**
     * Joins two random UUIDs with their dashes removed: each gives 32 lowercase hex digits, so the
     * result is 64 characters, exactly what the pattern in request accepts.
     */
    static String transaction() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Accepts at most 16384 characters that start with a certificate PEM header and mention no
     * private key, then requires the parsed stream to hold exactly one certificate, so two
     * concatenated PEM blocks are rejected.
     */
    static X509Certificate certificate(String pem) throws Exception {
        if (pem == null || pem.length() > 16384 || pem.contains("PRIVATE KEY") || !pem.trim().startsWith("-----BEGIN CERTIFICATE-----"))
            throw new GeneralSecurityException("Нужен публичный сертификат PEM");
        Collection<? extends Certificate> values = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.getBytes("US-ASCII")));
        if (values.size() != 1) throw new GeneralSecurityException("Нужен один сертификат PEM");
        return (X509Certificate) values.iterator().next();
    }

    /**
     * Hex SHA-256 of the DER encoding: each of the 32 digest bytes is masked with 255 so negative
     * bytes print as two digits (byte -1 becomes "ff"), giving a 64-character lowercase string.
     */
    static String fingerprint(X509Certificate certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder value = new StringBuilder();
        for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    /**
     * Adapts a JCA Signature to a Bouncy Castle ContentSigner: builders write the data to be
     * signed into the buffer, and only getSignature feeds it to the Signature and signs. The key
     * must be RSA, since both the signature and the reported algorithm identifier are
     * SHA256withRSA.
     */
    static ContentSigner signer(PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        return new ContentSigner() {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            @Override public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
            }

            @Override public OutputStream getOutputStream() { return bytes; }

            @Override public byte[] getSignature() {
                try {
                    signature.update(bytes.toByteArray());
                    return signature.sign();
                } catch (Exception e) {
                    throw new IllegalStateException("Платформа не подписала запрос", e);
                }
            }
        };
    }

    /**
     * Self-signed leaf certificate with the same name as issuer and subject, non-CA under critical
     * basic constraints, allowing signing and key encipherment. The serial is a random 159-bit
     * number plus one, so it lies between 1 and 2^159 and is never zero; validity runs from five
     * minutes (300000 ms) before now to 24 hours (86400000 ms) after, so a peer whose clock is up
     * to five minutes behind still sees it as valid.
     */
    static X509Certificate temporary(KeyPair keys, X500Name name) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(159, new SecureRandom()).add(BigInteger.ONE), new Date(now.getTime() - 5 * 60_000),
                new Date(now.getTime() + 24 * 60 * 60_000), name, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(signer(keys.getPrivate())));
    }

    /**
     * DER PKCS#10 request signed with the pair's private key; the challenge password attribute is
     * added only for a non-null, non-empty challenge, and one longer than 4096 characters is
     * rejected rather than sent.
     */
    static byte[] csr(KeyPair keys, X500Name name, String challenge) throws Exception {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(name, keys.getPublic());
        if (challenge != null && !challenge.isEmpty()) {
            if (challenge.length() > 4096) throw new GeneralSecurityException("Слишком длинный challenge");
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERUTF8String(challenge));
        }
        return builder.build(signer(keys.getPrivate())).getEncoded();
    }

    /**
     * The CSR is limited to 128 KiB, the nonce must be 16 bytes and the transaction 64 lowercase
     * hex digits. The CSR is first enveloped for the recipient certificate's public key with
     * AES-128-CBC, and the envelope bytes become the content of a SignedData made with key and
     * sender.
     */
    static byte[] request(byte[] csr, PrivateKey key, X509Certificate sender, X509Certificate recipient,
            String transaction, byte[] senderNonce, String message) throws Exception {
        if (csr.length > 128 * 1024 || senderNonce.length != 16 || !transaction.matches("[a-f0-9]{64}"))
            throw new GeneralSecurityException("Некорректный запрос SCEP");
        CMSEnvelopedDataGenerator encryptor = new CMSEnvelopedDataGenerator();
        encryptor.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(BC));
        byte[] encrypted = encryptor.generate(new CMSProcessableByteArray(csr),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
        // Message type, transaction and sender nonce travel as signed attributes next to the
        // generator's default ones, so response can later match the reply against the same
        // transaction and nonce.
        Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
        attributes.put(MESSAGE, new Attribute(MESSAGE, new DERSet(new DERPrintableString(message))));
        attributes.put(TRANSACTION, new Attribute(TRANSACTION, new DERSet(new DERPrintableString(transaction))));
        attributes.put(SENDER, new Attribute(SENDER, new DERSet(new DEROctetString(senderNonce))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider(BC).build()).setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
                        new AttributeTable(attributes))).build(signer(key), sender));
        // The sender certificate is embedded so the receiver can find the key that verifies the
        // signature; the true flag below keeps the encrypted CSR inside the SignedData instead of
        // detaching it.
        generator.addCertificates(new CollectionStore<>(Collections.singletonList(new JcaX509CertificateHolder(sender))));
        return generator.generate(new CMSProcessableByteArray(encrypted), true).getEncoded();
    }

    /**
     * DER SEQUENCE of the sender certificate's subject followed by the given name; the subject is
     * re-read from its encoding so both elements are X500Name values.
     */
    static byte[] poll(X509Certificate sender, X500Name name) throws Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(X500Name.getInstance(sender.getSubjectX500Principal().getEncoded()));
        vector.add(name);
        return new DERSequence(vector).getEncoded();
    }

    /**
     * Requires exactly one attribute with the OID and exactly one value inside it, so a missing,
     * repeated or multi-valued attribute fails instead of one being picked; a null table, meaning
     * no signed attributes, fails the same way.
     */
    private static ASN1Encodable attribute(AttributeTable table, ASN1ObjectIdentifier oid) throws Exception {
        if (table == null || table.getAll(oid).size() != 1)
            throw new GeneralSecurityException("Отсутствует или повторён атрибут SCEP");
        Attribute attribute = table.get(oid);
        if (attribute.getAttrValues().size() != 1)
            throw new GeneralSecurityException("Некорректный атрибут SCEP");
        return attribute.getAttrValues().getObjectAt(0);
    }

    /**
     * Reads a single-valued attribute as a PrintableString; a value of another ASN.1 string type
     * makes getInstance fail rather than being converted.
     */
    private static String printable(AttributeTable table, ASN1ObjectIdentifier oid) throws Exception {
        return ASN1PrintableString.getInstance(attribute(table, oid)).getString();
    }

    /**
     * Checks the leaf by hand before PKIX path building: it must be valid now, not a CA, allow
     * digital signature (key usage bit 0) when key usage is present, and allow clientAuth or any
     * usage when extended key usage is present. Returns the built path, leaf first, with the
     * anchor certificate appended, because PKIX paths leave the anchor out.
     */
    static List<Certificate> validateChain(X509Certificate certificate, Collection<X509Certificate> untrusted,
            List<X509Certificate> roots) throws Exception {
        certificate.checkValidity();
        if (certificate.getBasicConstraints() >= 0) throw new GeneralSecurityException("Ожидался клиентский сертификат");
        boolean[] usage = certificate.getKeyUsage();
        if (usage != null && (usage.length < 1 || !usage[0]))
            throw new GeneralSecurityException("Сертификат не разрешает подпись клиента");
        List<String> extended = certificate.getExtendedKeyUsage();
        if (extended != null && !extended.contains("1.3.6.1.5.5.7.3.2") && !extended.contains("2.5.29.37.0"))
            throw new GeneralSecurityException("Сертификат не разрешает clientAuth");
        // Each pinned root must be a CA and currently valid; one bad root fails the whole call
        // instead of being skipped. An empty roots list leaves no anchors, which the
        // PKIXBuilderParameters constructor rejects.
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate root : roots) {
            if (root.getBasicConstraints() < 0) throw new GeneralSecurityException("Закреплённый сертификат не является CA");
            root.checkValidity();
            anchors.add(new TrustAnchor(root, null));
        }
        // The selector pins the target to this exact certificate, so the builder can't end the
        // path at another certificate from the store.
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(certificate);
        PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, selector);
        // No CRL or OCSP lookup is made; the result rests only on the certificates supplied here.
        parameters.setRevocationEnabled(false);
        // Untrusted certificates and roots together form the store the builder searches for
        // intermediates.
        List<X509Certificate> store = new ArrayList<>(untrusted); store.addAll(roots);
        parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
        List<Certificate> output = new ArrayList<>(result.getCertPath().getCertificates());
        X509Certificate root = result.getTrustAnchor().getTrustedCert();
        if (root != null) output.add(root);
        return output;
    }

    /**
     * Checks a CertRep in a fixed order: size, exactly one signer, that the signer is the pinned
     * RA certificate and verifies with its key, then message type, transaction and nonces, and
     * finally status. Only status "0" goes on to decryption and chain validation; "3" and "2"
     * return pending and failed with empty chains, and any other value throws.
     */
    static Reply response(byte[] raw, PrivateKey clientKey, PublicKey clientPublicKey, X509Certificate deviceCertificate,
            X509Certificate raCertificate, List<X509Certificate> roots, X500Name csrName, String transaction,
            byte[] expectedNonce) throws Exception {
        // The raw reply must be 64 bytes to 1 MiB (1048576 bytes) before any parsing is attempted.
        if (raw == null || raw.length < 64 || raw.length > 1024 * 1024)
            throw new GeneralSecurityException("Некорректный размер CertRep");
        CMSSignedData signed = new CMSSignedData(raw);
        Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
        if (signers.size() != 1) throw new GeneralSecurityException("Нужна одна подпись RA");
        SignerInformation signerInfo = signers.iterator().next();
        // Verification uses the pinned RA certificate, never certificates carried in the message,
        // and the signer identifier must point at that certificate.
        JcaX509CertificateHolder pinnedHolder = new JcaX509CertificateHolder(raCertificate);
        raCertificate.checkValidity();
        // 2.16.840.1.101.3.4.2.1 is SHA-256
        if (!signerInfo.getSID().match(pinnedHolder) || !"2.16.840.1.101.3.4.2.1".equals(signerInfo.getDigestAlgOID())
                || !signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(raCertificate)))
            throw new GeneralSecurityException("Подпись CertRep не совпадает с закреплённым RA");
        AttributeTable attributes = signerInfo.getSignedAttributes();
        // The reply must carry message type "3" and the same transaction string the request sent.
        if (!"3".equals(printable(attributes, MESSAGE)) || !transaction.equals(printable(attributes, TRANSACTION)))
            throw new GeneralSecurityException("Неверная транзакция CertRep");
        // The recipient nonce must equal the nonce sent in the request, compared in constant time
        // with MessageDigest.isEqual; the RA's own sender nonce is only checked to be 16 bytes
        // long.
        byte[] recipientNonce = ASN1OctetString.getInstance(attribute(attributes, RECIPIENT)).getOctets();
        byte[] senderNonce = ASN1OctetString.getInstance(attribute(attributes, SENDER)).getOctets();
        if (recipientNonce.length != 16 || senderNonce.length != 16
                || !MessageDigest.isEqual(recipientNonce, expectedNonce))
            throw new GeneralSecurityException("Неверный nonce CertRep");
        String status = printable(attributes, STATUS);
        if ("3".equals(status)) return new Reply("pending", Collections.emptyList());
        if ("2".equals(status)) return new Reply("failed", Collections.emptyList());
        // A success status without embedded content leaves nothing to decrypt, so it is rejected
        // as well.
        if (!"0".equals(status) || signed.getSignedContent() == null)
            throw new GeneralSecurityException("Неверный статус CertRep");
        CMSEnvelopedData enveloped = new CMSEnvelopedData((byte[]) signed.getSignedContent().getContent());
        // The envelope recipient is looked up by the issuer and serial of deviceCertificate; no
        // match returns null, which fails the instanceof check just like a recipient of another
        // kind.
        RecipientInformation recipient = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(deviceCertificate));
        if (!(recipient instanceof KeyTransRecipientInformation))
            throw new GeneralSecurityException("CertRep адресован другому ключу");
        // A custom recipient replaces the library default so only RSA key transport with
        // AES-128-CBC or AES-256-CBC is accepted, and the unwrapped key length must match the OID:
        // 16 bytes for AES-128, 32 for AES-256.
        byte[] signedDeviceData = recipient.getContent(new KeyTransRecipient() {
            @Override public RecipientOperator getRecipientOperator(final AlgorithmIdentifier keyAlgorithm,
                    final AlgorithmIdentifier contentAlgorithm, byte[] encryptedKey) throws CMSException {
                try {
                    final boolean aes128 = CMSAlgorithm.AES128_CBC.equals(contentAlgorithm.getAlgorithm()),
                            aes256 = CMSAlgorithm.AES256_CBC.equals(contentAlgorithm.getAlgorithm());
                    if (!PKCSObjectIdentifiers.rsaEncryption.equals(keyAlgorithm.getAlgorithm()) || !(aes128 || aes256))
                        throw new GeneralSecurityException("Не согласованный алгоритм CMS");
                    // RSA with PKCS#1 v1.5 padding unwraps the content key with the device private
                    // key.
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"); rsa.init(Cipher.DECRYPT_MODE, clientKey);
                    byte[] contentKey = rsa.doFinal(encryptedKey);
                    if (contentKey.length != (aes128 ? 16 : 32))
                        throw new GeneralSecurityException("Длина ключа AES не совпадает с OID алгоритма");
                    // The IV comes from the content algorithm parameters and must be exactly one
                    // 16-byte AES block.
                    byte[] iv = ASN1OctetString.getInstance(contentAlgorithm.getParameters()).getOctets();
                    if (iv.length != 16) throw new GeneralSecurityException("Неверный IV AES");
                    final Cipher aes = Cipher.getInstance("AES/CBC/PKCS7Padding", BC);
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new IvParameterSpec(iv));
                    // The key bytes are zeroed once the cipher is initialised; SecretKeySpec
                    // copies the array, so the cipher keeps working.
                    Arrays.fill(contentKey, (byte) 0);
                    return new RecipientOperator(new InputDecryptor() {
                        @Override public AlgorithmIdentifier getAlgorithmIdentifier() { return contentAlgorithm; }

                        @Override public InputStream getInputStream(InputStream input) { return new CipherInputStream(input, aes); }
                    });
                } catch (Exception error) {
                    // Any failure inside the operator is wrapped as a CMSException so it surfaces
                    // from getContent.
                    throw new CMSException("Не удалось расшифровать CertRep", error);
                }
            }
        });
        // The decrypted payload is capped at 1 MiB before it is parsed again.
        if (signedDeviceData.length > 1024 * 1024)
            throw new GeneralSecurityException("Слишком большой сертификат");
        // The payload must be a certificates-only SignedData: no signers and between 1 and 10
        // certificates.
        CMSSignedData certificates = new CMSSignedData(signedDeviceData);
        if (certificates.getSignerInfos().size() != 0)
            throw new GeneralSecurityException("Ожидался certificates-only CMS");
        Store<X509CertificateHolder> holders = certificates.getCertificates();
        Collection<X509CertificateHolder> selected = holders.getMatches(null);
        if (selected.isEmpty() || selected.size() > 10)
            throw new GeneralSecurityException("Некорректная цепочка SCEP");
        List<X509Certificate> returned = new ArrayList<>(); X509Certificate issued = null;
        // The issued certificate is the single returned certificate whose encoded public key
        // equals the client's; a second match throws instead of one being chosen.
        for (X509CertificateHolder holder : selected) {
            X509Certificate item = new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder);
            returned.add(item);
            if (Arrays.equals(item.getPublicKey().getEncoded(), clientPublicKey.getEncoded()))
                if (issued == null) issued = item;
                else throw new GeneralSecurityException("Неоднозначный клиентский сертификат");
        }
        // The issued subject must also equal the name used in the CSR; all returned certificates
        // then serve as untrusted intermediates for validateChain against the pinned roots.
        if (issued == null
                || !X500Name.getInstance(issued.getSubjectX500Principal().getEncoded()).equals(csrName))
            throw new GeneralSecurityException("CertRep не соответствует CSR");
        // The returned list still contains the device certificate itself. This is harmless,
        // because the builder selects it as the target.
        return new Reply("issued", validateChain(issued, returned, roots));
    }

    /**
     * Result of response: status is "pending", "failed" or "issued", and chain is empty unless
     * issued, when it holds the validated path from the leaf up to the root.
     */
    static final class Reply {
        final String status; final List<Certificate> chain;

        Reply(String status, List<Certificate> chain) { this.status = status; this.chain = chain; }
    }

    private ScepProtocol() { }
}
