/*
 * Maps a numeric error type to a human-readable message in the language of the JVM's default
 * locale, and optionally appends the message of an underlying exception. getMessage() picks a
 * table by checking the locale's language in a fixed order (Russian, then Chinese, then
 * Indonesian, otherwise English) and indexes that table with the inherited errorType. The locale
 * is read again on every call rather than when the error is created, so the text follows the
 * default locale at the moment the message is requested. toString() builds on getMessage(), so it
 * is localized in the same way.
 */
package tech.brisavik.sdk.v5.utils;

import java.io.Serializable;
import java.util.Locale;

/**
 * An SDK error whose text is resolved from errorType, which is inherited because this class never
 * declares it, plus an optional wrapped exception. No state other than cause is added here, so
 * getMessage() depends only on errorType, cause and the current default locale.
 */
public class PCError extends SdkError implements Serializable {
    /**
     * Optional underlying exception whose text is appended after the localized message; it stays
     * null when the one-argument constructor is used, and getMessage() treats null as "no cause".
     */
    private Exception cause;

    /**
     * Creates an error with no wrapped exception, so getMessage() returns only the table entry for
     * the type, or an empty string if the type falls outside the table.
     */
    public PCError(int type) {
        super(type);
    }

    /**
     * Creates an error that also carries the exception which triggered it; passing null here
     * behaves exactly like the one-argument constructor.
     */
    public PCError(int type, Exception cause) {
        super(type);
        this.cause = cause;
    }

    /**
     * Matches only the bare language code "zh", ignoring case; the country or script part of the
     * locale is not examined, so every Chinese variant receives the same table.
     */
    protected static boolean isChinese() {
        return Locale
                .getDefault()
                .getLanguage()
                .equalsIgnoreCase("zh");
    }

    /**
     * Only the exact code "in" matches, ignoring case; a default locale whose language is reported
     * as "id" does not match here and falls through to the English table in getMessages().
     */
    protected static boolean isIndonesian() {
        return Locale
                .getDefault()
                .getLanguage()
                .equalsIgnoreCase("in");
    }

    /**
     * The language is read once into a local variable, so all three comparisons below test the
     * same value.
     */
    protected static boolean isRussian() {
        String language = Locale
                .getDefault()
                .getLanguage();

        // The codes "ru", "be" and "uk", compared case-insensitively, all receive the Russian
        // table.
        return language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("be") || language.equalsIgnoreCase("uk");
    }

    /**
     * Returns the whole message table for the current default locale, and errorType is used
     * directly as an index into it, so position matters: index 0 is the success text, 5 is the
     * wrong-password text, and so on. All four tables list the same messages in the same order, so
     * an entry must be added at the same position in each table. If a table were shorter, types
     * past its end would fall into the out-of-range case in getMessage() and produce an empty
     * message for that language only.
     */
    protected String[] getMessages() {
        // The checks run in a fixed order and the first match wins: Russian (including the "be"
        // and "uk" codes), then Chinese, then Indonesian, with English as the fallback for any
        // other language. A new array is built on every call, so callers may modify the returned
        // array without affecting later calls.
        return isRussian() ?
                new String[]{
                        "Успешно",
                        "Срок действия ключа истёк. Его использование невозможно",
                        "Код активации не задан",
                        "Имя не задано",
                        "Пароль пустой",
                        "Введенный пароль неверный",
                        "Произошла ошибка при записи в хранилище",
                        "Произошла неизвестная ошибка",
                        "Такое имя уже существует",
                        "Минимальная длина пароля - 6 символов",
                        "Максимальное количество записей - 64",
                        "Пользователь не найден",
                        "Код активации неверный",
                        "Требуется ввод пароля",
                        "Ключевая пара уже существует",
                        "Операция не поддерживается",
                        "Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, свяжитесь с поставщиком приложения",
                        "Пароль не соответствует требованиям к сложности паролей",
                        "Отсутствуют данные для дополнительной аутентификации",
                        "Отсутствуют данные транзакции",
                        "Требуется предъявить код активации",
                        "Ошибка инициализации скоринга",
                        "Скоринг отключен настройками пользователя",
                        "Возможность автоподписи недоступна настройками пользователя или транзакции, либо произошла ошибка скоринга",
                        "Скоринг не запущен",
                        "Скоринг недоступен",
                        "Нет ключей, зарегистрированных для данной прикладной системы",
                        "Время жизни QR-кода истекло",
                        "Отсканированный QR-код имеет неверный формат",
                        "Невозможно выполнить процедуру входа. Возможно, QR-код устарел и больше не может быть использован",
                        "Выбранный для входа в прикладную систему ключ не зарегистрирован в данной системе",
                        "Для данной транзакции нет двоичных данных",
                        "Для обработки транзакции необходимо загрузить двоичные данные",
                        "Данные для восстановления пользователя повреждены или имеют неверный формат",
                        "Удалённое восстановление не доступно для данного пользователя",
                        "Попытка обработать транзакцию, которая не входит в операцию",
                        "Не указаны транзакции для обработки",
                        "Метод использован неправильно. Перепроверьте параметры вызова метода",
                        "Транзакция предусматривает подписание с использованием CMS, однако свойство Authenticated Attributes не задано или пустое",
                        "Не удалось получить доступ к ключевой информации",
                        "Ошибка инициализации криптопровайдера",
                        "Использование криптопровайдера недоступно",
                        "Указанный алгоритм не поддерживается криптопровайдером",
                        "Взаимодействие с криптопровайдером было прервано",
                        "Не удалось сгенерировать ключ шифрования",
                        "Не удалось сгенерировать ключи электронной подписи",
                        "Не удалось зашифровать данные",
                        "Не удалось расшифровать данные",
                        "Не удалось сгенерировать код подтверждения",
                        "Не удалось вычислить электронную подпись",
                        "Не удалось вычислить контрольную сумму",
                        "Некорректные данные для выполнения криптографической операции",
                        "Экземпляр PC SDK не проинициализирован или повреждён",
                        "Ошибка доступа к файлу",
                }
                :
                isChinese() ?
                        new String[]{
                                "成功",
                                "密钥的有效期已过无法再使用",
                                "激活码为空",
                                "用户名为空",
                                "密码为空",
                                "密码错误",
                                "未知原因未保存记录",
                                "未知错误",
                                "这样的名字已经存在",
                                "密码最小长度为6个字符",
                                "密钥最大数为64",
                                "用户未找到",
                                "激活码错误",
                                "需要密码",
                                "密钥对已存在",
                                "不支持该操作",
                                "从硬件存储中提取密钥时出错，密钥不再可用。 取出钥匙并重新插入。 如果错误重复出现，请联系应用程序提供商",
                                "密码不符合密码政策",
                                "需要扩展身份验证数据",
                                "交易数据为空",
                                "需要激活码",
                                "评分初始化错误",
                                "在用户的设置中禁用评分",
                                "在用户或交易的设置中禁用自动签名，或者存在评分设置错误",
                                "评分尚未开始",
                                "无法评分",
                                "没有任何与给定系统相关的密钥",
                                "二维码已过期",
                                "扫描的二维码格式无效",
                                "无法进行登录。二维码可能已过期，必须更新",
                                "选择登录的密钥不属于目标系统",
                                "此交易没有二进制数据",
                                "处理交易前必须下载二进制数据",
                                "备份数据已损坏或以错误格式传递",
                                "此用户无法进行远程更新",
                                "尝试处理不属于操作的交易",
                                "没有任何交易通过处理",
                                "该方法使用不当。 检查方法参数",
                                "交易应该是用 CMS 签名的，但验证的属性没有设置或为空",
                                "无法访问密钥",
                                "加密提供者初始化错误",
                                "加密货币提供商不可用",
                                "加密提供者不支持指定的算法",
                                "与加密提供商的交互被中断",
                                "生成加密密钥失败",
                                "生成数字签名密钥失败",
                                "加密数据失败",
                                "解密数据失败",
                                "生成验证码失败",
                                "生成签名失败",
                                "生成哈希失败",
                                "为加密操作传递的数据不正确",
                                "PC SDK实例未初始化或损坏",
                                "文件访问错误",
                        }
                        :
                        isIndonesian() ?
                                new String[]{
                                        "Berhasil",
                                        "Masa berlaku kunci telah kedaluwarsa sehingga tidak bisa digunakan lagi",
                                        "Kode aktivasi kosong",
                                        "Kolom nama kosong",
                                        "Kata sandi kosong",
                                        "Kata sandi salah",
                                        "Catatan tidak tersimpan karena alasan yang tidak diketahui",
                                        "Kesalahan yang tidak diketahui",
                                        "Nama tersebut sudah dipakai",
                                        "Kata sandi minimal terdiri dari 6 karakter",
                                        "Jumlah maksimal kunci adalah 64",
                                        "Pengguna tidak ditemukan",
                                        "Kode aktivasi salah",
                                        "Diperlukan kata sandi",
                                        "Pasangan kunci sudah ada",
                                        "Pengoperasian tidak didukung",
                                        "Eror saat ekstraksi kunci dari penyimpanan perangkat keras, kunci tidak tersedia lagi. Hapus kunci dan masukkan lagi. Jika kembali eror, hubungi penyedia aplikasi",
                                        "Kata sandi tidak sesuai ketentuan",
                                        "Butuh data autentikasi tambahan",
                                        "Data transaksi kosong",
                                        "Butuh kode aktivasi",
                                        "Kesalahan inisialisasi skoring",
                                        "Skoring dinonaktifkan dalam setelan pengguna",
                                        "Tanda tangan otomatis dinonaktifkan di setelan atau transaksi pengguna, atau ada kesalahan pada getScoringSettings",
                                        "Skoring belum dimulai",
                                        "Skoring tidak tersedia",
                                        "Tidak ada kunci apa pun yang terkait dengan sistem yang diberikan",
                                        "Kode QR telah kedaluwarsa",
                                        "Format kode QR yang dipindai tidak valid",
                                        "Tidak dapat melakukan login. Kode QR mungkin telah kedaluwarsa dan harus diperbarui",
                                        "Kunci yang dipilih untuk login, tidak termasuk dalam sistem target",
                                        "Tidak ada data biner untuk transaksi ini",
                                        "Data biner harus diunduh sebelum memproses transaksi",
                                        "Data cadangan telah rusak atau dikirim dalam format yang salah",
                                        "Pembaruan jarak jauh tidak tersedia untuk pengguna ini",
                                        "Upaya memproses transaksi yang bukan merupakan bagian dari operasi",
                                        "Tidak ada transaksi yang lolos untuk diproses",
                                        "Metode yang digunakan tidak tepat. Periksa parameter metode",
                                        "Transaksi seharusnya ditandatangani dengan CMS, tetapi atribut yang diautentikasi tidak disetel atau kosong",
                                        "Kunci tidak dapat diakses",
                                        "Kesalahan inisialisasi penyedia kripto",
                                        "Penyedia kripto tidak tersedia",
                                        "Algoritme yang ditentukan tidak didukung oleh penyedia kripto",
                                        "Interaksi dengan penyedia kripto terputus",
                                        "Gagal membuat kunci enkripsi",
                                        "Gagal membuat kunci tanda tangan digital",
                                        "Gagal mengenkripsi data",
                                        "Gagal mendekripsi data",
                                        "Gagal membuat kode verifikasi",
                                        "Gagal membuat tanda tangan",
                                        "Gagal membuat hash",
                                        "Data yang salah diteruskan untuk operasi kriptografi",
                                        "Contoh PC SDK tidak diinisialisasi atau rusak",
                                        "Kesalahan akses file",
                                }
                                :
                                new String[]{
                                        "Success",
                                        "The validity period of key has expired. It cannot be used any longer",
                                        "Activation code is empty",
                                        "The name is empty",
                                        "The password is empty",
                                        "Wrong password",
                                        "The record was not saved by unknown reason",
                                        "Unknown error",
                                        "Such name already exists",
                                        "Minimum password length is 6 symbols",
                                        "Maximum number of keys is 64",
                                        "User not found",
                                        "Activation code is wrong",
                                        "Password is required",
                                        "The key pair already exists",
                                        "Operation is not supported",
                                        "Error in key extraction from the hardware storage, the key is not available anymore. Remove the key and insert it again. If the error repeats, contact the application provider",
                                        "Password does not meet passwords policy",
                                        "Extended authentication data required",
                                        "Transaction data is empty",
                                        "Activation code required",
                                        "Scoring initialization error",
                                        "Scoring disabled in user's settings",
                                        "Autosign disabled in user's or transaction's settings, or there is getScoringSettings error",
                                        "Scoring has not been started",
                                        "Scoring unavailable",
                                        "There is no any key related to given system",
                                        "QR-code has already expired",
                                        "Scanned QR-code has invalid format",
                                        "Can't perform logging in. The QR-code has probably expired and must be renewed",
                                        "The key selected to log in does not belong to the target system",
                                        "There is no binary data for this transaction",
                                        "Binary data must be downloaded before processing transaction",
                                        "Backup data has been corrupted or passed in incorrect format",
                                        "The remote update is not available for this user",
                                        "An attempt to process the transaction which does not belong to the operation",
                                        "No any transactions passed to be processed",
                                        "The method is used inappropriately. Check the method params",
                                        "The transaction is supposed to be signed with CMS, but authenticated attributes are not set or empty",
                                        "The key could not be accessed",
                                        "Crypto provider initialization error",
                                        "Crypto provider not available",
                                        "The specified algorithm is not supported by the crypto provider",
                                        "Interaction with the crypto provider was interrupted",
                                        "Failed to generate encryption key",
                                        "Failed to generate digital signature keys",
                                        "Failed to encrypt data",
                                        "Failed to decrypt data",
                                        "Failed to generate verification code",
                                        "Failed to generate signature",
                                        "Failed to generate hash",
                                        "Incorrect data passed for a cryptographic operation",
                                        "The instance of PC SDK is not initialized or corrupted",
                                        "File access error",
                                };
    }

    /**
     * Builds the final text in two parts, the localized table entry and the cause's text, and
     * joins them with ": " only when both are present.
     */
    @Override
    public String getMessage() {
        // A type below zero or at or beyond the table length gives an empty string instead of
        // throwing ArrayIndexOutOfBoundsException. getMessages() is called twice here, once for
        // the length and once for the lookup, and each call reads the locale again and builds a
        // new array.
        String message = errorType < 0 || errorType >= getMessages().length ?
                "" : getMessages()[errorType];

        // A missing cause gives null, which later means "nothing to append". A cause whose own
        // message is null is described by its simple class name instead, so a wrapped exception is
        // never silently dropped. For example, a bare NullPointerException becomes
        // "NullPointerException".
        String causeMessage = cause == null
                ?
                null
                :
                cause.getMessage() == null
                        ?
                        cause.getClass().getSimpleName()
                        :
                        cause.getMessage();

        // Worked cases for an English locale: type 5 with an IOException carrying "disk full"
        // gives "Wrong password: disk full"; type 999 with that same cause gives just "disk full",
        // with no leading separator; type 5 with no cause gives "Wrong password"; type -1 with no
        // cause gives "".
        if (causeMessage != null)
            message = message.isEmpty() ? causeMessage : message + ": " + causeMessage;

        // The result is never null: at worst it is the empty string from the out-of-range case
        // with no cause.
        return message;
    }

    /**
     * Used for logging and debugging; the text contains the raw numeric type and the same
     * localized, cause-extended message that getMessage() returns.
     */
    @Override
    public String toString() {
        // For type 5 with no cause under an English locale this yields PCError{type=5;
        // message=Wrong password}, and with an out-of-range type and no cause the message part is
        // empty, as in PCError{type=-1; message=}.
        return "PCError{" +
                "type=" + errorType +
                "; message=" + getMessage() +
                '}';
    }
}
