/*
 * Presents a certificate revocation list as a java.security.cert.X509CRL, built either from an
 * already decoded structure of type l or from raw encoded bytes. The byte-array path first runs a
 * fast FX509CRL parse that records item positions and collects revoked serial numbers as
 * BigIntegers. Getters such as getThisUpdate, getSignature and getTBSCertList then cut their
 * values straight out of those items and cache them in fields. Members that need the full
 * structure (extensions, entries, version) call invokeConstructMethod, which decodes bsCRL once
 * into certificateList and runs parseData. verify checks that the outer and inner algorithm
 * identifiers agree, then verifies the signature over the TBS bytes with java.security.Signature.
 */
package cn.com.brivotia.jce.provider;

import c.a.a.a.b_2;
import c.a.a.a.c2.a;
import c.a.a.a.c2.f0;
import c.a.a.a.c2.k0;
import c.a.a.a.c2.l;
import c.a.a.a.c2.r0;
import c.a.a.a.c2.s0;
import c.a.a.a.c2.w;
import c.a.a.a.d_2;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.o0;
import c.a.a.a.v0;
import c.a.a.c.i;
import c.a.a.h.y.c_2;

import cn.com.brivotia.jce.provider.fastparser.DerUtil;
import cn.com.brivotia.jce.provider.fastparser.FX509CRL;
import cn.com.brivotia.jce.provider.fastparser.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class X509CRLObjectFX extends X509CRL {
   /**
    * Outer algorithm identifier, filled lazily by getSignatureAlgorithm on the fast-parse path
    * only.
    */
   a signatureAlgorithm;
   /**
    * Name and parameters are filled by parseData, so they are set only once certificateList
    * exists.
    */
   private String sigAlgName;
   private byte[] sigAlgParams;
   private l certificateList;
   /**
    * Set by parseData from isIndirectCRL and handed to every entry object, which decides whether
    * entries may carry their own issuer.
    */
   private boolean isIndirect;
   /**
    * Guard for invokeConstructMethod; once true, the encoded bytes are never decoded into the
    * structure again from there.
    */
   boolean isInvokeConstructMethod = false;
   byte[] bsCRL = null;
   FX509CRL fxCRL = null;
   HashMap hmCRLs = new HashMap();
   /**
    * Serial numbers gathered by the fast parse; stays null when the object was built from a
    * structure, which changes how isRevoked searches.
    */
   ArrayList vtRevokedCertSN = null;
   /**
    * Caches filled on first use by the fast-parse getters; each stays null on the structure path.
    */
   a tbsSignatureAlgorithm = null;
   Principal issuerDN = null;
   X500Principal issuerX500Principal = null;
   Date thisUpdate = null;
   Date nextUpdate = null;
   byte[] tbsCertList = null;
   byte[] signature = null;
   String sigAlgOID = null;

   /**
    * parseData runs at once, so an unreadable algorithm identifier or distribution-point extension
    * fails construction with CRLException.
    */
   public X509CRLObjectFX(l certificateList) throws CRLException {
      this.signatureAlgorithm = null;
      this.certificateList = certificateList;
      this.parseData();
   }

   public X509CRLObjectFX(byte[] bsCRL) throws CRLException {
      this.bsCRL = bsCRL;
      try {
         // fast parse of the raw encoding; the full structure is built lazily
         FX509CRL crl = new FX509CRL();
         // A null array fails here on bsCRL.length; that and any parse error are wrapped into
         // CRLException by the catch below.
         crl.parse(bsCRL, 0, bsCRL.length);
         this.bsCRL = bsCRL;
         this.fxCRL = crl;
         Vector revokedCertificateSNs = crl.getRevokedCertificateSNs();
         this.vtRevokedCertSN = new ArrayList(revokedCertificateSNs.size());
         for (int index = 0; index < revokedCertificateSNs.size(); index++) {
            // The copied item bytes are read as a signed big-endian number, so bytes 01 00 become
            // serial 256.
            byte[] serialBytes = DerUtil.copyByteArray(bsCRL, (Item) revokedCertificateSNs.get(index));
            this.vtRevokedCertSN.add(new BigInteger(serialBytes));
         }
      } catch (Exception e) {
         throw new CRLException("CRL contents invalid: " + e);
      }
   }

   /**
    * invokeConstructMethod runs first, so the decode below is only reached when that earlier
    * decode left certificateList null; returns null when there are no bytes or they cannot be
    * read.
    */
   private l getCertificateList() {
      this.invokeConstructMethod();
      if(this.certificateList != null) {
         return this.certificateList;
      } else if(this.bsCRL != null) {
         try {
            d_2 aSN1InputStream = new d_2(new ByteArrayInputStream(this.bsCRL));
            l certificateList = l.a(aSN1InputStream.c());

            try {
               this.parseData();
            } catch (Exception e) {
            }

            this.certificateList = certificateList;
            return certificateList;
         } catch (IOException e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Extensions are only looked up for version 2; returns null otherwise or when there is no
    * extension block, and an empty set when no extension has the requested criticality.
    */
   private Set getExtensionOIDs(boolean critical) {
      this.invokeConstructMethod();
      if(this.getVersion() == 2) {
         s0 extensions = this.getCertificateList().m().g();
         if(extensions != null) {
            HashSet oidSet = new HashSet();
            Enumeration oids = extensions.g();

            while(oids.hasMoreElements()) {
               c.a.a.a.s0 oid = (c.a.a.a.s0)oids.nextElement();
               // The entry's b() flag is compared with the requested criticality, so each OID
               // lands in exactly one of the two sets.
               if(critical == extensions.a(oid).b()) {
                  oidSet.add(oid.g());
               }
            }

            return oidSet;
         }
      }

      return null;
   }

   /**
    * The first check runs without a lock so later calls return cheaply; the second check inside
    * the lock stops two threads from both decoding.
    */
   private void invokeConstructMethod() {
      if(this.isInvokeConstructMethod) {
         return;
      }
      synchronized (this) {
         if(this.isInvokeConstructMethod) {
            return;
         }

      // The flag is set before decoding because parseData reaches isIndirectCRL, which calls back
      // here; the same thread re-enters the lock and must return at once instead of decoding
      // again.
      this.isInvokeConstructMethod = true;

      if(this.bsCRL != null) {
         try {
            d_2 aSN1InputStream = new d_2(new ByteArrayInputStream(this.bsCRL));
            // certificateList must be assigned before parseData, which reads it; failures in
            // either step are swallowed, leaving later callers to retry through
            // getCertificateList.
            this.certificateList = l.a(aSN1InputStream.c());
            try {
               this.parseData();
            } catch (Exception e) {
            }
         } catch (IOException e) {
         }
      }
      }
   }

   /**
    * Returns false when the extension is absent; any failure reading it becomes ExtCRLException.
    */
   private boolean isIndirectCRL() throws ExtCRLException {
      this.invokeConstructMethod();
      // The OID string comes from s0.d1.g(); the value is unwrapped by c_2.a before w.a reads the
      // indirect flag.
      byte[] extensionValue = this.getExtensionValue(s0.d1.g());

      boolean indirect;
      try {
         indirect = extensionValue != null?w.a(c_2.a(extensionValue)).i():false;
      } catch (Exception e) {
         throw new ExtCRLException("Exception reading IssuingDistributionPoint", e);
      }

      return indirect;
   }

   /**
    * Entries are visited in encoding order because each one inherits the issuer of the one before
    * it.
    */
   private Set loadCRLEntries() {
      this.invokeConstructMethod();
      HashSet entrySet = new HashSet();
      Enumeration entries = this.getCertificateList().i();
      // The chain of issuers starts from the CRL's own issuer.
      X500Principal previousIssuer = this.getIssuerX500Principal();

      while(entries.hasMoreElements()) {
         f0.a entry = (f0.a)entries.nextElement();
         X509CRLEntryObject crlEntry = new X509CRLEntryObject(entry, this.isIndirect, previousIssuer);
         entrySet.add(crlEntry);
         // An entry's issuer becomes the default for the next entry, so an entry without its own
         // issuer keeps the last one seen.
         previousIssuer = crlEntry.getCertificateIssuer();
      }

      return entrySet;
   }

   /**
    * Needs certificateList to be non-null; every failure, including a missing structure, is
    * rethrown as CRLException.
    */
   private void parseData() throws CRLException {
      try {
         this.sigAlgName = X509SignatureUtil.getSignatureName(this.certificateList.l());
         // Parameters are optional; when absent the cached value is reset to null so
         // getSigAlgParams returns null.
         if(this.certificateList.l().h() != null) {
            this.sigAlgParams = ((b_2)this.certificateList.l().h()).d();
         } else {
            this.sigAlgParams = null;
         }

         this.isIndirect = this.isIndirectCRL();
      } catch (Exception e) {
         throw new CRLException("CRL contents invalid: " + e);
      }
   }

   public Set getCriticalExtensionOIDs() {
      this.invokeConstructMethod();
      return this.getExtensionOIDs(true);
   }

   /**
    * The byte-array path hands back the array held by this object itself, not a copy.
    */
   public byte[] getEncoded() throws CRLException {
	  if(this.bsCRL != null) {
		  return this.bsCRL;
	  }
	  if(this.fxCRL != null) {
		  return this.bsCRL;
	  }
      // Only objects built from a structure get here, and their structure is re-encoded through v0
      // on each call.
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      v0 derOutputStream = new v0(outputStream);

      try {
         derOutputStream.a(this.certificateList);
         return outputStream.toByteArray();
      } catch (IOException e) {
         throw new CRLException(e.toString());
      }
   }

   /**
    * Returns null when there is no extension block or the OID is absent; otherwise the bytes from
    * extension.a().e().
    */
   public byte[] getExtensionValue(String oid) {
      this.invokeConstructMethod();
      s0 extensions = this.getCertificateList().m().g();
      if(extensions != null) {
         r0 extension = extensions.a(new c.a.a.a.s0(oid));
         if(extension != null) {
            try {
               return extension.a().e();
            } catch (Exception e) {
               // A decode failure surfaces as an unchecked IllegalStateException, since the method
               // signature allows no checked exception.
               throw new IllegalStateException("error parsing " + e.toString());
            }
         }
      }

      return null;
   }

   /**
    * The fast path decodes the issuer once and caches it; an IOException becomes RuntimeException
    * carrying its message.
    */
   public Principal getIssuerDN() {
      if(this.issuerDN != null) {
         return this.issuerDN;
      } else if(this.fxCRL != null) {
         byte[] itemDataAndTag = this.fxCRL.getItemDataAndTag(this.fxCRL.getIssuer());

		try {
			this.issuerDN = new i(itemDataAndTag);
			return this.issuerDN;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
      } else {
         // The structure path builds a new principal on each call and does not cache it.
         return new i(this.getCertificateList().g());
      }
   }

   /**
    * Same caching scheme as getIssuerDN, returning an X500Principal instead.
    */
   public X500Principal getIssuerX500Principal() {
      if(this.issuerX500Principal != null) {
         return this.issuerX500Principal;
      } else if(this.fxCRL != null) {
         byte[] itemDataAndTag = this.fxCRL.getItemDataAndTag(this.fxCRL.getIssuer());
         // The bytes include tag and length, which the X500Principal constructor expects for a
         // complete encoded name.
         this.issuerX500Principal = new X500Principal(itemDataAndTag);
         return this.issuerX500Principal;
      } else {
         try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            new j(outputStream).a(this.getCertificateList().g());
            return new X500Principal(outputStream.toByteArray());
         } catch (IOException e) {
            throw new IllegalStateException("can\'t encode issuer DN");
         }
      }
   }

   /**
    * The next-update time is optional; on the structure path a missing value returns null.
    */
   public Date getNextUpdate() {
      if(this.nextUpdate != null) {
         return this.nextUpdate;
      } else if(this.fxCRL != null) {
         byte[] itemDataAndTag = this.fxCRL.getItemDataAndTag(this.fxCRL.getNextUpdate());
         d_2 inputStream = new d_2(new ByteArrayInputStream(itemDataAndTag));

		try {
			this.nextUpdate = k0.a(inputStream.c()).g();
			return this.nextUpdate;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}

      } else {
         // h() is called twice, once to test for absence and once to read the date.
         return this.getCertificateList().h() != null
               ? this.getCertificateList().h().g() : null;
      }
   }

   public Set getNonCriticalExtensionOIDs() {
      this.invokeConstructMethod();
      return this.getExtensionOIDs(false);
   }

   /**
    * Finding an entry takes a linear walk, because the issuer an entry inherits depends on every
    * entry before it.
    */
   public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
      this.invokeConstructMethod();
      Enumeration entries = this.getCertificateList().i();
      X500Principal previousIssuer = this.getIssuerX500Principal();

      while(entries.hasMoreElements()) {
         f0.a entry = (f0.a)entries.nextElement();
         X509CRLEntryObject crlEntry = new X509CRLEntryObject(entry, this.isIndirect,
               previousIssuer);
         // BigInteger.equals compares values, so encodings of the same number with different
         // lengths still match.
         if(serialNumber.equals(entry.i().h())) {
            return crlEntry;
         }
         previousIssuer = crlEntry.getCertificateIssuer();
      }

      return null;
   }

   /**
    * No entries gives null rather than an empty set; otherwise callers get a read-only view.
    */
   public Set getRevokedCertificates() {
      this.invokeConstructMethod();
      Set entries = this.loadCRLEntries();
      return !entries.isEmpty() ? Collections.unmodifiableSet(entries) : null;
   }

   /**
    * On the structure path parseData already filled the name; the fast path derives it from
    * getSignatureAlgorithm and caches it.
    */
   public String getSigAlgName() {
      if(this.sigAlgName != null) {
         return this.sigAlgName;
      } else if(fxCRL != null) {
    	  this.sigAlgName = X509SignatureUtil.getSignatureName(this.getSignatureAlgorithm());
      }
      return this.sigAlgName;
   }

   /**
    * Unlike most fast getters this takes the item content without its tag, decoding it through
    * DerUtil.getDerObject.
    */
   public String getSigAlgOID() {
      if(this.sigAlgOID != null) {
         return this.sigAlgOID;
      } else if(this.fxCRL != null) {
         byte[] itemData = this.fxCRL
               .getItemData(this.fxCRL.getSignatureAlgorithm());

		try {
			this.sigAlgOID = a.a(DerUtil.getDerObject(itemData)).g().g();
			return this.sigAlgOID;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
      } else {
         return this.getCertificateList().l().g().g();
      }
   }

   /**
    * invokeConstructMethod is needed because only parseData fills sigAlgParams; a copy is returned
    * so callers cannot alter the cached array.
    */
   public byte[] getSigAlgParams() {
      this.invokeConstructMethod();
      if(this.sigAlgParams != null) {
         int length = this.sigAlgParams.length;
         byte[] copy = new byte[length];
         System.arraycopy(this.sigAlgParams, 0, copy, 0, length);
         return copy;
      } else {
         return null;
      }
   }

   /**
    * The fast path caches the array and returns the same one on later calls.
    */
   public byte[] getSignature() {
      if(this.signature != null) {
         return this.signature;
      } else if(this.fxCRL != null) {
         byte[] itemData = this.fxCRL.getItemData(this.fxCRL.getSignatureValue());

         // skip the leading unused-bits byte of the BIT STRING content
         byte[] signatureBytes = new byte[itemData.length - 1];
         // For content bytes 00 3A 7F, three bytes become the two-byte signature 3A 7F.
         System.arraycopy(itemData, 1, signatureBytes, 0, itemData.length - 1);
         this.signature = signatureBytes;
         return signatureBytes;
      } else {
         return this.getCertificateList().k().g();
      }
   }

   /**
    * Returns the cached field, which stays null when the object was built from a structure.
    */
   public a getSignatureAlgorithm() {
      if(this.signatureAlgorithm != null) {
		return this.signatureAlgorithm;
      } else if(this.fxCRL != null) {
         byte[] itemDataAndTag = this.fxCRL.getItemDataAndTag(this.fxCRL.getSignatureAlgorithm());
         d_2 inputStream = new d_2(new ByteArrayInputStream(itemDataAndTag));

		try {
			this.signatureAlgorithm = a.a(inputStream.c());
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}

    	  return this.signatureAlgorithm;
      }
      // Reached only on the structure path, returning the field as it stands.
      return this.signatureAlgorithm;
   }

   /**
    * Both paths yield the complete encoded TBS element, tag and length included, which is the
    * input verify hashes.
    */
   public byte[] getTBSCertList() throws CRLException {
      if(this.tbsCertList != null) {
         return this.tbsCertList;
      } else if(this.fxCRL != null) {
         this.tbsCertList = this.fxCRL
               .getItemDataAndTag(this.fxCRL.getTBSCertList());
         return this.tbsCertList;
      } else {
         try {
            // The structure is re-encoded with the "DER" argument on every call.
            return this.getCertificateList().m().a(
                  "DER");
         } catch (IOException e) {
            throw new CRLException(e.toString());
         }
      }
   }

   /**
    * Reads the algorithm identifier inside the TBS part, which verify compares against
    * getSignatureAlgorithm.
    */
   public a getTBSSignature() {
      if(this.tbsSignatureAlgorithm != null) {
         return this.tbsSignatureAlgorithm;
      } else if(this.fxCRL != null) {
         byte[] itemDataAndTag = this.fxCRL.getItemDataAndTag(this.fxCRL
               .getSignature());
         d_2 inputStream = new d_2(new ByteArrayInputStream(itemDataAndTag));

         	try {
         		this.tbsSignatureAlgorithm = a.a(inputStream.c());
         	} catch (IOException e) {
         		throw new RuntimeException(e.getMessage());
         	}
    	  return this.tbsSignatureAlgorithm;
      }
      return this.tbsSignatureAlgorithm;
   }

   /**
    * Decodes the time item once through k0 and caches the resulting Date; an IOException becomes
    * RuntimeException.
    */
   public Date getThisUpdate() {
      if(this.thisUpdate != null) {
         return this.thisUpdate;
      } else if(this.fxCRL != null) {
         byte[] itemDataAndTag = this.fxCRL.getItemDataAndTag(this.fxCRL
               .getThisUpdate());
         ByteArrayInputStream prefixStream = new ByteArrayInputStream(itemDataAndTag, 0, 11);

         d_2 inputStream = new d_2(new ByteArrayInputStream(itemDataAndTag));
         try {
			this.thisUpdate = k0.a(inputStream.c()).g();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
    	 return this.thisUpdate;
      } else {
    	  return this.getCertificateList().n().g();
      }
   }

   /**
    * Always decodes the structure, because the fast parse keeps no version.
    */
   public int getVersion() {
      this.invokeConstructMethod();
      return this.getCertificateList().o();
   }

   /**
    * getExtensionOIDs builds a new set on each call, so removing from it here leaves no trace in
    * the object.
    */
   public boolean hasUnsupportedCriticalExtension() {
      this.invokeConstructMethod();
      Set criticalExtensionOIDs = this.getCriticalExtensionOIDs();
      if(criticalExtensionOIDs == null) {
         return false;
      } else {
         // The two critical extensions known to path validation are removed; any OID left over
         // counts as unsupported.
         criticalExtensionOIDs.remove(RFC3280CertPathUtilities.ISSUING_DISTRIBUTION_POINT);
         criticalExtensionOIDs.remove(RFC3280CertPathUtilities.DELTA_CRL_INDICATOR);
         return !criticalExtensionOIDs.isEmpty();
      }
   }

   /**
    * Anything that is not X.509 throws; a CRL with no entries gives false.
    */
   public boolean isRevoked(Certificate certificate) {
      if(!certificate.getType().equals("X.509")) {
         throw new RuntimeException("X.509 CRL used with non X.509 Cert");
      } else {
         f0.a[] entries = this.getCertificateList().j();
         if (entries != null) {
        	 BigInteger serialNumber = ((X509Certificate)certificate).getSerialNumber();

				for (int index = 0; index < entries.length; ++index) {
					// When the fast-parse serial list exists, the lookup in it settles the answer
					// on the first pass; otherwise serials are compared entry by entry.
					if (this.vtRevokedCertSN != null) {
						if (this.vtRevokedCertSN.contains(serialNumber)) {
							return true;
						}
					} else if (entries[index].i().h().equals(serialNumber)) {
						return true;
					}
				}
				return false;
	      } else {
	    	  return false;
	      }
         }
      }
   

   /**
    * Forces the decode, since the extensions and entries printed below come from the structure.
    */
   public String toString() {
      this.invokeConstructMethod();
      StringBuffer buffer = new StringBuffer();
      String lineSeparator = System.getProperty("line.separator");
      buffer.append("              Version: ").append(this.getVersion()).append(lineSeparator);
      buffer.append("             IssuerDN: ").append(this.getIssuerDN()).append(lineSeparator);
      buffer.append("          This update: ").append(this.getThisUpdate()).append(lineSeparator);
      buffer.append("          Next update: ").append(this.getNextUpdate()).append(lineSeparator);
      buffer.append("  Signature Algorithm: ").append(this.getSigAlgName()).append(lineSeparator);
      byte[] signature = this.getSignature();
      buffer.append("            Signature: ").append(new String(c.a.a.g.k.d_2.a(signature, 0, 20))).append(lineSeparator);

      int offset;
      // Rows hold 20 bytes each; a 45-byte signature prints bytes 0–19, then 20–39, then the last
      // 5 from offset 40 because 40 is not below 25.
      for(offset = 20; offset < signature.length; offset += 20) {
         if(offset < signature.length - 20) {
            buffer.append("                       ").append(new String(c.a.a.g.k.d_2.a(signature, offset, 20))).append(lineSeparator);
         } else {
            buffer.append("                       ").append(new String(c.a.a.g.k.d_2.a(signature, offset, signature.length - offset))).append(lineSeparator);
         }
      }

      s0 extensions = this.getCertificateList().m().g();
      Enumeration oids;
      c.a.a.a.s0 oid;
      r0 extension;
      if(extensions != null) {
         oids = extensions.g();
         if(oids.hasMoreElements()) {
            buffer.append("           Extensions: ");
            buffer.append(lineSeparator);
         }

         while(oids.hasMoreElements()) {
            oid = (c.a.a.a.s0)oids.nextElement();
            extension = extensions.a(oid);
            if(extension.a() != null) {
               byte[] extensionBytes = extension.a().g();
               d_2 extensionStream = new d_2(extensionBytes);
               buffer.append("                       critical(").append(extension.b()).append(") ");

               try {
                  Object value;
                  // Known extension OIDs get a specific decoder, s0.c1 labelled as the base CRL;
                  // any other OID is printed with a generic dump.
                  if(oid.equals(s0.Z0)) {
                     value = new c.a.a.a.c2.j(o0.a(extensionStream.c()).g());
                     buffer.append(value);
                  } else if(oid.equals(s0.c1)) {
                     value = new c.a.a.a.c2.j(o0.a(extensionStream.c()).g());
                     buffer.append("Base CRL: " + value);
                  } else if(oid.equals(s0.d1)) {
                     value = new w((k)extensionStream.c());
                     buffer.append(value);
                  } else if(oid.equals(s0.g1)) {
                     value = new c.a.a.a.c2.i((k)extensionStream.c());
                     buffer.append(value);
                  } else if(oid.equals(s0.l1)) {
                     value = new c.a.a.a.c2.i((k)extensionStream.c());
                     buffer.append(value);
                  } else {
                     buffer.append(oid.g());
                     buffer.append(" value = ").append(c.a.a.a.b2.a.a(extensionStream.c()));
                  }
               } catch (Exception e) {
                  // A value that fails to decode prints as a masked placeholder instead of
                  // aborting the whole string.
                  buffer.append(oid.g());
                  buffer.append(" value = ").append("*****");
               }
            }
            buffer.append(lineSeparator);
         }
      }

      Set revokedCertificates = this.getRevokedCertificates();
      if(revokedCertificates != null) {
         Iterator iterator = revokedCertificates.iterator();

         while(iterator.hasNext()) {
            buffer.append(iterator.next());
            buffer.append(lineSeparator);
         }
      }

      return buffer.toString();
   }

   /**
    * Delegates with a fixed provider name, so that provider must be installed or
    * NoSuchProviderException is thrown.
    */
   public void verify(PublicKey key) throws InvalidKeyException,
         NoSuchAlgorithmException, NoSuchProviderException,
         SignatureException, CRLException {
      this.verify(key, "INFOSEC");
   }

   /**
    * Comparison happens before any cryptography, so a CRL whose two algorithm identifiers differ
    * fails with CRLException even if its signature is correct.
    */
   public void verify(PublicKey key, String sigProvider)
         throws InvalidKeyException, NoSuchAlgorithmException,
         NoSuchProviderException, SignatureException, CRLException {
	   if(fxCRL != null ) {
		   // Fast path: both identifiers are decoded from their items and compared with equals.
		   if(!this.getSignatureAlgorithm().equals(this.getTBSSignature())) {
 	         throw new CRLException("Signature algorithm on CertificateList does not match TBSCertList.");
		   }
	   } else {
	         if(!this.getCertificateList().l().equals(this.getCertificateList().m().l())) {
	 	         throw new CRLException("Signature algorithm on CertificateList does not match TBSCertList.");
		   }
	   }
	   // The algorithm name comes from getSigAlgName, which must be a name the provider accepts.
	   Signature verifier = Signature.getInstance(this.getSigAlgName(), sigProvider);
	   verifier.initVerify(key);
	   // The signed data is the complete TBS encoding with its tag, and the signature bytes
	   // exclude the BIT STRING's leading unused-bits byte.
	   verifier.update(this.getTBSCertList());
	   if(!verifier.verify(this.getSignature())) {
		   throw new SignatureException("CRL does not verify with supplied public key.");
	   }
   }
}
