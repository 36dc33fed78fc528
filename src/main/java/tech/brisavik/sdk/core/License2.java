/*
 * Plain license record with package-private fields. createDefault fills a fixed name, version and
 * content and sets the expiry 30 days ahead. Equality uses name, version, content and expiry.
 */
package tech.brisavik.sdk.core;

import java.util.Objects;

public final class License2 {

    String name;
    String version;
    String content;
    byte[] signature;
    byte[] checksum;
    long validUntil;

    License2() {
        /* empty */
    }

    static License2 createDefault() {
        License2 license2 = new License2();
        license2.name = "cp_csp";
        license2.version = "5.0";
        license2.content = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
        // validUntil is in epoch seconds: milliseconds divided by 1000, plus 2,592,000 seconds (30
        // days). For example, 1,700,000,000 becomes 1,702,592,000.
        license2.validUntil = System.currentTimeMillis() / 1000L + 2592000L;
        return license2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || License2.class != o.getClass()) return false;
        License2 that = (License2) o;
        // signature and checksum are left out of both equals and hashCode, so two licenses that
        // differ only there compare equal and hash alike.
        return validUntil == that.validUntil
                && Objects.equals(name, that.name)
                && Objects.equals(version, that.version)
                && Objects.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, content, validUntil);
    }

    @Override
    public String toString() {
        // The text is labelled PCLicense and omits signature and checksum.
        return "PCLicense{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", content='" + content + '\'' +
                ", validUntil=" + validUntil +
                '}';
    }
}
