/*
 * Reads and writes SAS transport files. Reading loads the whole file, checks the library header
 * and then walks the members one by one. readMember parses a member's header and descriptor
 * records, its per-variable NAMESTR entries and its observations, then returns the offset where
 * the next member begins. Writing builds a single member in memory, preceded by the library header
 * unless it appends to an existing file, using the record layout readMember expects. Numbers pass
 * through toIbm and fromIbm, and text is UTF-8 on output and UTF-8 or Latin-1 on input.
 */
package net.ralsania.datatable.manager.local.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * SAS transport files, version 5 (XPORT): 80-byte records, a 140-byte NAMESTR per variable and
 * numbers as IBM 370 hexadecimal floating point. A file holds one or more members (data sets).
 */
final class XptCodec implements TableCodec {
    private static final int REC = 80;
    private static final int NAMESTR = 140;
    private static final String HDR = "HEADER RECORD*******";
    private static final String ZEROS = "000000000000000000000000000000  ";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMMyy:HH:mm:ss", Locale.ROOT);
    /**
     * Splits a display format into a name with an optional $, a width and decimals: $CHAR20. gives
     * $CHAR, 20 and empty, while 8.2 gives empty, 8 and 2.
     */
    private static final Pattern FORMAT = Pattern.compile("(\\$?(?:[A-Za-z_]\\w*?)?)(\\d*)\\.(\\d*)");

    @Override
    public LocalTableData read(Path aFile) throws IOException {
        // Only the first member is returned; any further members are ignored here.
        return readAll(aFile).get(0);
    }

    /** Every member of the file, in file order. */
    List<LocalTableData> readAll(Path aFile) throws IOException {
        byte[] b = Files.readAllBytes(aFile);
        // The first member header can only follow the three library header records, so a shorter
        // file or a wrong first record is rejected.
        if (b.length < 8 * REC || !text(b, 0, 48).equals(HDR + "LIBRARY HEADER RECORD!!!!!!!")) {
            throw new IOException(aFile.getFileName() + " is no SAS transport (XPORT v5) file.");
        }
        List<LocalTableData> members = new ArrayList<>();
        // text yields "" past the end of the buffer, so the loop stops once readMember returns
        // b.length or the next record is not a member header.
        for (int pos = 3 * REC; text(b, pos, 48).startsWith(HDR + "MEMBER");) {
            pos = readMember(aFile, b, pos, members);
        }
        if (members.isEmpty()) {
            throw new IOException(aFile.getFileName() + " holds no data set.");
        }
        return members;
    }

    /** Adds the member at {@code aPos} to {@code aMembers}; returns where the next member starts. */
    private static int readMember(Path aFile, byte[] aBuf, int aPos, List<LocalTableData> aMembers) throws IOException {
        byte[] b = aBuf;
        int pos = aPos;
        // The member header gives the NAMESTR length as text, and that length sets the stride
        // between the variable entries below.
        int nsLen = Integer.parseInt(text(b, pos + 74, 4).trim());
        // Skips the member and descriptor header records; the data set name and label sit in the
        // two descriptor records that follow, at the offsets write uses.
        pos += 2 * REC;
        String name = text(b, pos + 8, 8);
        String label = text(b, pos + REC + 32, 40);
        pos += 2 * REC;
        int nvar = Integer.parseInt(text(b, pos + 54, 4));
        pos += REC;
        List<DataTableColumnMeta> cols = new ArrayList<>();
        int[] offsets = new int[nvar];
        int[] lengths = new int[nvar];
        boolean[] numeric = new boolean[nvar];
        ByteBuffer bb = ByteBuffer.wrap(b);
        for (int i = 0; i < nvar; i++) {
            int p = pos + i * nsLen;
            // Each NAMESTR entry holds the type at 0 (1 is numeric), the length at 4, the name at
            // 8, the label at 16, the format name at 56, the width at 64, the decimals at 66 and
            // the byte offset within an observation at 84, matching write.
            numeric[i] = bb.getShort(p) == 1;
            lengths[i] = bb.getShort(p + 4);
            String form = text(b, p + 56, 8);
            int fl = bb.getShort(p + 64);
            int fd = bb.getShort(p + 66);
            offsets[i] = bb.getInt(p + 84);
            // Rebuilds the format text, so name DATE with width 9 and no decimals gives DATE9.; no
            // name and no width means no format.
            String fmt = form.isEmpty() && fl == 0 ? null : form + (fl > 0 ? fl : "") + "." + (fd > 0 ? fd : "");
            cols.add(DataTableColumnMeta.builder().index(i).name(text(b, p + 8, 8))
                    .label(text(b, p + 16, 40)).type(numeric[i] ? DataValueType.DOUBLE : DataValueType.STRING)
                    .length(lengths[i]).displayFormat(fmt).nativeType(numeric[i] ? "num" : "char").build());
        }
        // The NAMESTR entries are padded to a whole 80-byte record before the observations header.
        pos = roundUp(pos + nvar * nsLen);
        if (!text(b, pos, 48).startsWith(HDR + "OBS")) {
            throw new IOException(aFile.getFileName() + ": the observations header is missing.");
        }
        pos += REC;
        int obsLen = 0;
        for (int i = 0; i < nvar; i++) {
            // The observation length is the furthest byte any variable reaches.
            obsLen = Math.max(obsLen, offsets[i] + lengths[i]);
        }
        int end = b.length;
        // the next member ends this one
        for (int p = pos; p + REC <= b.length; p += REC) {
            if (text(b, p, 48).equals(HDR + "MEMBER  HEADER RECORD!!!!!!!")) {
                end = p;
                break;
            }
        }
        List<IDataValue[]> rows = new ArrayList<>();
        // A member with no variables (obsLen 0) yields no rows.
        for (int p = pos; obsLen > 0 && p + obsLen <= end; p += obsLen) {
            // blanks after the last observation only pad the final record
            if (p > end - REC && isBlank(b, p, obsLen)) {
                break;
            }
            IDataValue[] row = new IDataValue[nvar];
            for (int i = 0; i < nvar; i++) {
                row[i] = numeric[i] ? readNumber(b, p + offsets[i], lengths[i])
                        : new DataValueString(decode(b, p + offsets[i], lengths[i]).stripTrailing());
            }
            rows.add(row);
        }
        aMembers.add(new LocalTableData(name, label.isEmpty() ? null : label, cols, rows));
        return end;
    }

    /** With {@code aAppend}, adds the table as a further member of the file {@code aFile}. */
    @Override
    public void write(LocalTableData aData, Path aFile, boolean aAppend) throws IOException {
        List<DataTableColumnMeta> cols = aData.columns();
        int n = cols.size();
        int[] lengths = new int[n];
        boolean[] numeric = new boolean[n];
        byte[][] names = new byte[n][];
        for (int i = 0; i < n; i++) {
            DataTableColumnMeta c = cols.get(i);
            names[i] = utf8(c.getName());
            // Names are measured in UTF-8 bytes because the NAMESTR name field holds 8 bytes.
            if (names[i].length > 8) {
                throw new IOException("The column name " + c.getName() + " is longer than 8 characters (SAS transport v5).");
            }
            numeric[i] = isNumeric(c.getType());
            // Numbers always take 8 bytes, and each character column has one fixed width for every
            // row.
            lengths[i] = numeric[i] ? 8 : charLength(c, aData.rows(), i);
        }
        String now = DATE.format(LocalDateTime.now()).toUpperCase(Locale.ROOT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean append = aAppend && Files.exists(aFile);
        if (!append) {
            record(out, HDR + "LIBRARY HEADER RECORD!!!!!!!" + ZEROS);
            record(out, pad("SAS", 8) + pad("SAS", 8) + pad("SASLIB", 8) + pad("9.4", 8) + pad("JAVA", 8) + pad("", 24) + now);
            record(out, now);
        }
        record(out, HDR + "MEMBER  HEADER RECORD!!!!!!!000000000000000001600000000" + NAMESTR + "  ");
        record(out, HDR + "DSCRPTR HEADER RECORD!!!!!!!" + ZEROS);
        String ds = aData.name().toUpperCase(Locale.ROOT);
        record(out, pad("SAS", 8) + pad(ds.length() > 8 ? ds.substring(0, 8) : ds, 8) + pad("SASDATA", 8) + pad("9.4", 8)
                + pad("JAVA", 8) + pad("", 24) + now);
        // The second descriptor record is built by hand: a 16-character timestamp, 16 blanks, the
        // 40-byte label and 8 blanks fill 80 bytes and put the label at offset 32, where
        // readMember reads it.
        out.write(now.getBytes(StandardCharsets.US_ASCII));
        out.write(utf8(pad("", 16)));
        out.write(fixed(aData.label(), 40));
        out.write(utf8(pad("", 8)));
        record(out, HDR + "NAMESTR HEADER RECORD!!!!!!!000000" + String.format(Locale.ROOT, "%04d", n)
                + "00000000000000000000  ");
        // Each entry has four shorts, an 8-byte name, a 40-byte label, an 8-byte format name, the
        // width, the decimals, a short, 2 fill bytes, an 8-byte blank field, two shorts, the int
        // offset and 52 fill bytes, 140 in all.
        ByteBuffer ns = ByteBuffer.allocate(n * NAMESTR);
        int offset = 0;
        for (int i = 0; i < n; i++) {
            DataTableColumnMeta c = cols.get(i);
            ns.putShort((short) (numeric[i] ? 1 : 2)).putShort((short) 0).putShort((short) lengths[i])
                    .putShort((short) (i + 1)).put(fixed(c.getName(), 8)).put(fixed(c.getLabel(), 40));
            Matcher m = c.getDisplayFormat() == null ? null : FORMAT.matcher(c.getDisplayFormat());
            // A display format that does not match the pattern is written as a blank name with
            // width 0 and decimals 0.
            boolean f = m != null && m.matches();
            ns.put(fixed(f ? m.group(1).toUpperCase(Locale.ROOT) : null, 8))
                    .putShort((short) (f && !m.group(2).isEmpty() ? Integer.parseInt(m.group(2)) : 0))
                    .putShort((short) (f && !m.group(3).isEmpty() ? Integer.parseInt(m.group(3)) : 0))
                    .putShort((short) (numeric[i] ? 1 : 0)).put(new byte[2]).put(fixed(null, 8))
                    .putShort((short) 0).putShort((short) 0).putInt(offset).put(new byte[52]);
            // Variables are packed back to back, so each offset is the sum of the lengths before
            // it.
            offset += lengths[i];
        }
        out.write(ns.array());
        padRecord(out);
        record(out, HDR + "OBS     HEADER RECORD!!!!!!!" + ZEROS);
        for (IDataValue[] row : aData.rows()) {
            for (int i = 0; i < n; i++) {
                // Character values longer than the column are cut by fixed, and missing values
                // become blanks.
                out.write(numeric[i] ? toIbm(row[i]) : fixed(row[i].isMissingOrInvalid() ? null : row[i].getValueAsString(), lengths[i]));
            }
        }
        // The final record is filled with blanks, which readMember recognises as padding.
        padRecord(out);
        try (OutputStream os = append ? Files.newOutputStream(aFile, StandardOpenOption.APPEND) : Files.newOutputStream(aFile)) {
            out.writeTo(os);
        }
    }

    static boolean isNumeric(@Nullable DataValueType aType) {
        return aType == DataValueType.DOUBLE || aType == DataValueType.LONG;
    }

    private static int charLength(DataTableColumnMeta aColumn, List<IDataValue[]> aRows, int aIndex) {
        // Starts from the declared length (at least 1), widens to the longest UTF-8 value and caps
        // the result at 200 bytes.
        int len = Math.max(1, aColumn.getLength());
        for (IDataValue[] row : aRows) {
            len = Math.max(len, row[aIndex].getValueAsString().getBytes(StandardCharsets.UTF_8).length);
        }
        return Math.min(len, 200);
    }

    private static IDataValue readNumber(byte[] aBuf, int aPos, int aLen) {
        byte[] v = new byte[8];
        // A shorter numeric field holds the leading bytes of the 8-byte value, and the trailing
        // bytes stay zero.
        System.arraycopy(aBuf, aPos, v, 0, aLen);
        int first = v[0] & 0xff;
        boolean restZero = true;
        for (int i = 1; i < 8; i++) {
            restZero &= v[i] == 0;
        }
        // A first byte of '.', '_' or A to Z followed only by zeros is a SAS missing value, which
        // is the form toIbm writes.
        if (restZero && (first == '.' || first == '_' || first >= 'A' && first <= 'Z')) {
            return new DataValueMissing(MissingValue.MIS);
        }
        return new DataValueDouble(fromIbm(v));
    }

    /** The IEEE value of an IBM 370 double (sign, 7-bit excess-64 base-16 exponent, 56-bit fraction). */
    static double fromIbm(byte[] aIbm) {
        long fraction = 0;
        for (int i = 1; i < 8; i++) {
            fraction = fraction << 8 | (aIbm[i] & 0xff);
        }
        if (fraction == 0) {
            return 0.0;
        }
        int exp = aIbm[0] & 0x7f;
        // Example: the bytes 41 10 00 00 00 00 00 00 give fraction 2^52 and exponent 65, so 2^52
        // scaled by 2^(4-56) is 1.0.
        double v = Math.scalb((double) fraction, 4 * (exp - 64) - 56);
        return (aIbm[0] & 0x80) != 0 ? -v : v;
    }

    /** The IBM 370 double of a value; missing and non-finite values become the SAS missing value. */
    static byte[] toIbm(IDataValue aValue) {
        double d = aValue.isMissingOrInvalid() ? Double.NaN : aValue.getValueAsDouble();
        byte[] r = new byte[8];
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            r[0] = '.';
            return r;
        }
        if (d == 0) {
            return r;
        }
        long bits = Double.doubleToRawLongBits(Math.abs(d));
        int ieeeExp = (int) (bits >>> 52);
        long mantissa = bits & 0xFFFFFFFFFFFFFL;
        if (ieeeExp == 0) {
            return r; // subnormal: below the IBM range
        }
        mantissa |= 1L << 52;
        // The value equals the mantissa times 2^(e2-56); shift moves it so the binary exponent is
        // a multiple of 4 for base 16. Example: 1.0 gives e2 4, shift 0 and exp 65, so the bytes
        // are 41 10 00 00 00 00 00 00; 0.5 gives e2 3, shift 3, exp 64 and a top fraction byte of
        // 80.
        int e2 = ieeeExp - 1075 + 56;
        int shift = Math.floorMod(e2, 4);
        int exp = (e2 - shift) / 4 + 64;
        // Values too small for the 7-bit exponent become zero.
        if (exp < 0) {
            return r;
        }
        // Values too large are clamped to the largest IBM magnitude and keep their sign.
        if (exp > 127) {
            exp = 127;
            mantissa = 0xFFFFFFFFFFFFFFL;
            shift = 0;
        }
        long fraction = mantissa << shift;
        r[0] = (byte) ((d < 0 ? 0x80 : 0) | exp);
        // Writes the 56-bit fraction big-endian into bytes 1 to 7, after the sign and exponent
        // byte.
        for (int i = 7; i >= 1; i--) {
            r[i] = (byte) fraction;
            fraction >>>= 8;
        }
        return r;
    }

    private static boolean isBlank(byte[] aBuf, int aPos, int aLen) {
        for (int i = aPos; i < aPos + aLen; i++) {
            if (aBuf[i] != ' ') {
                return false;
            }
        }
        return true;
    }

    private static String text(byte[] aBuf, int aPos, int aLen) {
        // Returns "" when the field runs past the buffer, which ends the member loop in readAll;
        // otherwise both ends are trimmed.
        return aPos + aLen > aBuf.length ? "" : decode(aBuf, aPos, aLen).trim();
    }

    /** UTF-8 where the bytes are valid UTF-8, Latin-1 otherwise. */
    private static String decode(byte[] aBuf, int aPos, int aLen) {
        try {
            CharBuffer cb = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(aBuf, aPos, aLen));
            return cb.toString();
        } catch (CharacterCodingException ex) {
            return new String(aBuf, aPos, aLen, StandardCharsets.ISO_8859_1);
        }
    }

    private static byte[] utf8(String aText) {
        return aText.getBytes(StandardCharsets.UTF_8);
    }

    /** {@code aText} as UTF-8, cut or blank-padded to {@code aLen} bytes. */
    private static byte[] fixed(@Nullable String aText, int aLen) {
        byte[] r = new byte[aLen];
        // Blank fill keeps text fields space-padded, and null gives all blanks.
        java.util.Arrays.fill(r, (byte) ' ');
        if (aText != null) {
            byte[] t = utf8(aText);
            System.arraycopy(t, 0, r, 0, Math.min(aLen, t.length));
        }
        return r;
    }

    private static String pad(String aText, int aLen) {
        // Left-justifies in a field of aLen characters; longer text is not cut here, but record
        // cuts the whole line to 80 bytes.
        return String.format(Locale.ROOT, "%-" + aLen + "s", aText);
    }

    private static void record(ByteArrayOutputStream aOut, String aText) throws IOException {
        aOut.write(fixed(aText, REC));
    }

    private static void padRecord(ByteArrayOutputStream aOut) {
        // Blank-fills to the next multiple of 80 bytes, and a stream already on a boundary is left
        // as is.
        while (aOut.size() % REC != 0) {
            aOut.write(' ');
        }
    }

    private static int roundUp(int aPos) {
        // Example: 170 rounds up to 240, while 160 stays 160.
        return (aPos + REC - 1) / REC * REC;
    }
}
