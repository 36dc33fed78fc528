/*
 * Packs per-user yes/no options and a two-bit mode into one int. Each withMaskN sets or clears one
 * bit and returns the new value, and each hasMaskN tests that bit. getModeBits and withModeBits
 * read and write bits 5 and 6. The named tests near the end are built on these helpers. Nothing is
 * stored here, so callers must keep the returned int themselves.
 */
package tech.brisavik.sdk.core;

class UserFlags {

  /**
   * Only bit 0 changes: withMask1(6, true) gives 7, and withMask1(7, false) gives 6.
   */
  static int withMask1(int value, boolean enable) {
    return enable ? value | 0x01 : value & ~0x01;
  }

  static boolean hasMask1(int flags) {
    return (flags & 0x01) != 0;
  }

  static int withMask2(int value, boolean enable) {
    return enable
        ? value | 0x02
        : value & ~0x02;
  }

  static boolean hasMask2(int flags) {
    return (flags & 0x02) != 0;
  }

  static int withMask4(int value, boolean enable) {
    return enable
        ? value | 0x04
        : value & ~0x04;
  }

  static boolean hasMask4(int flags) {
    return (flags & 0x04) != 0;
  }

  static int withMask8(int value, boolean enable) {
    return enable
        ? value | 0x08
        : value & ~0x08;
  }

  static boolean hasMask8(int flags) {
    return (flags & 0x08) != 0;
  }

  static int withMask10(int value, boolean enable) {
    return enable
        ? value | 0x10
        : value & ~0x10;
  }

  static boolean hasMask10(int flags) {
    return (flags & 0x10) != 0;
  }

  /**
   * Bit 16 can only be tested here; no setter for it is defined.
   */
  static boolean hasFlag10000(int flags) {
    return (flags & 0x10000) != 0;
  }

  /**
   * Masks bits 5 and 6 and shifts them down, so the result is 0 to 3. For example, 0x45 masked
   * gives 0x40, and shifting right by 5 gives 2.
   */
  static int getModeBits(int flags) {
    return (flags & 0x60) >> 5;
  }

  /**
   * Clears bits 5 and 6 and then ORs in mode << 5, so withModeBits(0x61, 1) gives 0x21. The mode
   * is not masked, so it must be 0 to 3 to stay inside the field; withModeBits(0, 4) gives 0x80.
   */
  static int withModeBits(int value, int mode) {
    return (value & ~0x20 & ~0x40) | (mode << 5);
  }

  /**
   * Bits 0x100 and 0x80 have setters here, while 0x200, 0x400 and 0x800 can only be tested.
   */
  static int withMask100(int value, boolean enable) {
    return enable
        ? value | 0x100
        : value & ~0x100;
  }

  static int withMask80(int value, boolean enable) {
    return enable
        ? value | 0x80
        : value & ~0x80;
  }

  static boolean hasMask80(int flags) {
    return (flags & 0x80) != 0;
  }

  static boolean hasMask200(int flags) {
    return (flags & 0x200) != 0;
  }

  static boolean hasMask400(int flags) {
    return (flags & 0x400) != 0;
  }

  static boolean hasMask800(int flags) {
    return (flags & 0x800) != 0;
  }

  // Named tests used by PCUser: 0x01 fingerprint, 0x02 online events, 0x80 OS protection denied,
  // 0x100 key renewal denied, 0x200 scoring, 0x400 auto-sign, 0x800 temporary key, 0x10000 online
  // credentials (auto-lock); the password policy mode 0 lets a key be a default user.
  static boolean isFingerprintEnabled(int flags) {
    return hasMask1(flags);
  }

  static boolean isOnline(int flags) {
    return hasMask2(flags);
  }

  static boolean isLocked(int flags) {
    return hasMask80(flags);
  }

  /**
   * Tests bit 0x100 directly, the same bit that withMask100 sets.
   */
  static boolean isExpired(int flags) {
    return (flags & 0x100) != 0;
  }

  static boolean isSuspended(int flags) {
    return hasMask200(flags);
  }

  static boolean isPinEnabled(int flags) {
    return hasMask400(flags);
  }

  static boolean isTemporary(int flags) {
    return hasMask800(flags);
  }

  /**
   * True only when both 0x80 and 0x100 are set: 0x180 gives true, and 0x80 alone gives false.
   */
  static boolean isDisabled(int flags) {
    return isLocked(flags) && isExpired(flags);
  }

  static boolean isAutoLockEnabled(int flags) {
    return hasFlag10000(flags);
  }

  /**
   * True when bits 5 and 6 are both clear: 0x1F gives true, and 0x20 gives false.
   */
  static boolean isDefaultUser(int flags) {
    return getModeBits(flags) == 0;
  }
}
