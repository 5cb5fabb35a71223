/*
 * Makes both key pairs and certificates in the constructor, so the CA and RA stay fixed for the
 * instance's life. Each certificate issued afterwards takes its validity from lifetimeMillis at
 * the moment of issue, backdated one hour.
 */
package ru.evtevex.stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Part of the UEM server stand-in: the organisation's SCEP RA and CA, made at first use. It opens
 * a PKIOperation (signed by the request signer, enveloped to the RA), checks the session's
 * challenge and the subject, issues a client certificate for the CSR's key, and answers a CertRep
 * signed by the RA with the certificate enveloped to the request signer.
 */
final class ScepAuthority {
    static final ASN1ObjectIdentifier MESSAGE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2"),
            STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3"),
            SENDER = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5"),
            RECIPIENT = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.6"),
            TRANSACTION = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");
    private final Provider bc = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    final KeyPair caKeys, raKeys;
    final X509Certificate ca, ra;
    /** How long a certificate issued from now on stays valid. */
    volatile long lifetimeMillis = 90 * 86_400_000L;

    ScepAuthority() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        raKeys = generator.generateKeyPair();
        X500Name caName = new X500Name("CN=EVTEVEX Test CA");
        ca = certificate(caName, caName, caKeys.getPublic(), caKeys.getPrivate(), new BasicConstraints(true),
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), null);
        ra = certificate(caName, new X500Name("CN=EVTEVEX Test RA"), raKeys.getPublic(), caKeys.getPrivate(), new BasicConstraints(false),
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), null);
    }

    X509Certificate certificate(X500Name issuer, X500Name subject, java.security.PublicKey key, PrivateKey signer,
            BasicConstraints constraints, KeyUsage usage, ExtendedKeyUsage extended) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random).add(BigInteger.ONE),
                new Date(System.currentTimeMillis() - 3_600_000L), new Date(System.currentTimeMillis() + lifetimeMillis), subject, key);
        builder.addExtension(Extension.basicConstraints, true, constraints);
        builder.addExtension(Extension.keyUsage, true, usage);
        if (extended != null) builder.addExtension(Extension.extendedKeyUsage, false, extended);
        return new JcaX509CertificateConverter().setProvider(bc).getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static String printable(AttributeTable table, ASN1ObjectIdentifier oid) {
        return ASN1PrintableString.getInstance(table.get(oid).getAttrValues().getObjectAt(0)).getString();
    }

    /** Answers a PKCSReq; throws when the request, its signature, challenge or subject is wrong. */
    byte[] pkiOperation(byte[] message, String challenge, String commonName) throws Exception {
        CMSSignedData request = new CMSSignedData(message);
        SignerInformation signer = request.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        X509CertificateHolder senderHolder = (X509CertificateHolder) request.getCertificates().getMatches(signer.getSID()).iterator().next();
        X509Certificate sender = new JcaX509CertificateConverter().setProvider(bc).getCertificate(senderHolder);
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(sender)))
            throw new SecurityException("request signature");
        AttributeTable attributes = signer.getSignedAttributes();
        // Only this one message type is answered, and every CertRep carries the same fixed status.
        // A failed check throws instead of returning the FAILURE or PENDING CertRep that SCEP
        // defines, so a client never receives a refused or pending answer.
        if (!"19".equals(printable(attributes, MESSAGE))) throw new SecurityException("only PKCSReq");
        String transaction = printable(attributes, TRANSACTION);
        byte[] senderNonce = ASN1OctetString.getInstance(attributes.get(SENDER).getAttrValues().getObjectAt(0)).getOctets();
        CMSEnvelopedData enveloped = new CMSEnvelopedData((byte[]) request.getSignedContent().getContent());
        byte[] csrBytes = enveloped.getRecipientInfos().getRecipients().iterator().next()
                .getContent(new JceKeyTransEnvelopedRecipient(raKeys.getPrivate()).setProvider(bc));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrBytes);
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.getSubjectPublicKeyInfo())))
            throw new SecurityException("CSR signature");
        org.bouncycastle.asn1.pkcs.Attribute[] password = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        if (password.length != 1 || !challenge.equals(password[0].getAttrValues().getObjectAt(0).toString()))
            throw new SecurityException("challenge");
        if (!csr.getSubject().toString().contains("CN=" + commonName)) throw new SecurityException("subject");
        X509Certificate issued = certificate(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), csr.getSubject(),
                new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(csrBytes).setProvider(bc).getPublicKey(),
                caKeys.getPrivate(), new BasicConstraints(false), new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
                new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        CMSSignedDataGenerator certificates = new CMSSignedDataGenerator();
        certificates.addCertificates(new JcaCertStore(Arrays.asList(issued, ca)));
        byte[] degenerate = certificates.generate(new CMSAbsentContent()).getEncoded();
        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(sender).setProvider(bc));
        byte[] sealed = envelope.generate(new CMSProcessableByteArray(degenerate),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(bc).build()).getEncoded();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        Hashtable<ASN1ObjectIdentifier, Attribute> reply = new Hashtable<>();
        reply.put(MESSAGE, new Attribute(MESSAGE, new DERSet(new DERPrintableString("3"))));
        reply.put(STATUS, new Attribute(STATUS, new DERSet(new DERPrintableString("0"))));
        reply.put(TRANSACTION, new Attribute(TRANSACTION, new DERSet(new DERPrintableString(transaction))));
        reply.put(SENDER, new Attribute(SENDER, new DERSet(new DEROctetString(nonce))));
        reply.put(RECIPIENT, new Attribute(RECIPIENT, new DERSet(new DEROctetString(senderNonce))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(bc).build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(reply)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(raKeys.getPrivate()), ra));
        return generator.generate(new CMSProcessableByteArray(sealed), true).getEncoded();
    }
}
