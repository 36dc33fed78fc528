/*
 * Turns a server JSON answer about a certificate into a status plus optional raw request and
 * certificate bytes. getX509Certificate rebuilds an X509Certificate from those bytes on demand.
 * parse fills the package-private fields. It returns null instead of throwing on any failure, so
 * callers must check its result.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Certificate info class
 */
public class CertificateInfo
{
  /**
   * Stays null unless set, because the constructor leaves every field empty.
   */
  CertificateStatus status;
  /**
   * Base64-decoded bytes from the cert_request key. Null when the key is missing or null.
   */
  byte[] certRequest;
  byte[] certificate;

  CertificateInfo()
  {}

  public enum CertificateStatus
  {
    UNDEFINED,
    CERT_REQUEST_INFO_CREATED,
    CERT_REQUEST_CREATED,
    CERT_ISSUED,
    CERT_ISSUE_ERROR,
    CERT_REVOKED,
    CERT_EXPIRED,
    INVALID,
  }

  static CertificateInfo parse(String rawJson)
  {
    try
    {
      JSONObject json = Utilities.parseNestedJson(rawJson, "answer", "certificate_status");

      // status is the only required key; without it no info object is produced.
      if (!json.has("status") || json.isNull("status"))
      {
        PcLogger.errorMessage("PCCertificateInfo", "No status found in certificate info");
        return null;
      }
      String s = json.getString("status");
      CertificateStatus status;
      try
      {
        // valueOf throws for any name outside the enum. An unexpected server value therefore
        // becomes UNDEFINED instead of failing the whole parse.
        status = CertificateStatus.valueOf(s);
      } catch (Exception exc)
      {
        PcLogger.error("PCCertificateInfo", "Unknown type of certificate status", exc);
        status = CertificateStatus.UNDEFINED;
      }

      CertificateInfo info = new CertificateInfo();
      info.status = status;

      if (json.has("cert_request") && !json.isNull("cert_request"))
      {
        // Invalid Base64 throws IllegalArgumentException, and the outer catch turns that into a
        // null result.
        info.certRequest = Base64.decode(json.getString("cert_request"), Base64.DEFAULT);
      }

      if (json.has("certificate") && !json.isNull("certificate"))
      {
        info.certificate = Base64.decode(json.getString("certificate"), Base64.DEFAULT);
      }

      return info;
    } catch (Exception exc)
    {
      PcLogger.error("PCCertificateInfo", "Exception caught while parsing certificate info", exc);
    }
    return null;
  }

  /**
   * Method returns certificate as "X509Certificate" instance
   *
   * @return certificate as instance of X509Certificate type. May be a null if the certificate does not exists (is still not issued) or the parsing error occurred
   */
  public X509Certificate getX509Certificate()
  {
    try
    {
      if (certificate == null)
      {
        return null;
      }
      // Each call parses a new certificate from the stored bytes. The X.509 factory accepts DER
      // bytes or PEM text.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      InputStream in = new ByteArrayInputStream(certificate);
      return (X509Certificate) cf.generateCertificate(in);
    } catch (Exception exc)
    {
      PcLogger.error("PCCertificateInfo", "Cannot parse certificate", exc);
    }
    return null;
  }

  /**
   * Method returns a status of request and certificate
   *
   * @return a status of certificate
   */
  public CertificateStatus getStatus()
  {
    return status;
  }
}
