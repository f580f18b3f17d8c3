/*
 * Builds the terminal's payment-kernel configuration and hands it to the PosEmvCoreClient
 * singleton, one public load method per configuration area. Some methods fill typed config objects
 * (AID, CA key, exception entries, key selections) and pass them straight to client calls. The
 * others build a nested TLV byte stream with TlvEncoder, put it in a Bundle under "Config", and
 * pass it with a kernel number to executeCommand, getParam or processTransaction. Shared helpers
 * encode the DF30 capability byte, per-AID limit records and AID profiles with their keys. The
 * load methods share no state, and each one fetches the client afresh.
 */
package config;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.emv.kernel.AidConfig;
import app.emv.kernel.AidSelectionConfig;
import app.emv.kernel.CapkConfig;
import app.emv.kernel.ConfigParams;
import app.emv.kernel.PosEmvCoreClient;
import app.emv.tlv.HexUtils;
import app.emv.tlv.TlvEncoder;
import app.emv.tlv.TlvEntry;
import app.emv.tlv.TlvTag;

public class TerminalConfigurator {

    /**
     * Returns an AidConfig filled with one fixed set of defaults; only the AID and version vary
     * per call, and callers overwrite any field that must differ, as loadAidConfigs does with the
     * DOLs and TACs.
     */
    private static AidConfig createAidConfig(String aidHex, String versionHex) {
        AidConfig config = new AidConfig();
        config.aid = HexUtils.hexToBytes(aidHex);
        config.appVersion = HexUtils.hexToBytes(versionHex);
        config.partialSelect = true;
        config.tdol = HexUtils.hexToBytes("9F0206");
        config.ddol = HexUtils.hexToBytes("9F3704");
        config.tacDenial = HexUtils.hexToBytes("0010000000");
        config.tacOnline = HexUtils.hexToBytes("dc4004f800");
        config.tacDefault = HexUtils.hexToBytes("dc4000a800");
        config.floorLimit = 10000;
        config.threshold = 0;
        config.maxTargetPercent = 99;
        config.targetPercent = 0;
        config.contactlessTransLimit = 999999999;
        config.contactlessCvmLimit = 999999999;
        config.contactlessFlags = 0;
        config.contactlessFloorLimit = 20000;
        return config;
    }

    /**
     * Hex strings are decoded with HexUtils.hexToBytes; the hash and key algorithm fields
     * are always fixed at 1 whatever the caller passes.
     */
    private static CapkConfig createCapkConfig(String ridHex, String indexHex, String modulusHex, String exponentHex, String checksumHex) {
        CapkConfig capk = new CapkConfig();
        capk.rid = HexUtils.hexToBytes(ridHex);
        // Only the first decoded byte becomes the index, so "01" gives 0x01 and any further bytes
        // in indexHex are dropped.
        capk.index = HexUtils.hexToBytes(indexHex)[0];
        capk.modulus = HexUtils.hexToBytes(modulusHex);
        capk.exponent = HexUtils.hexToBytes(exponentHex);
        capk.checksum = HexUtils.hexToBytes(checksumHex);
        capk.hashAlgorithm = 1;
        capk.keyAlgorithm = 1;
        return capk;
    }

    /**
     * Builds one limit record whose fields appear in this order: optional 9F5A, DF23, DF24, DF25,
     * the DF30 capability byte and a constant DF32 of 0x01. The caller wraps the result in a DF01
     * entry.
     */
    private static byte[] encodeTransactionLimit(TransactionLimit limit, CapabilityFlags flags) {
        TlvEncoder root = new TlvEncoder();
        // 9F5A is written only when aid is non-null, and it carries the string's character bytes
        // from String.getBytes rather than hex-decoded bytes, so "01" yields two bytes.
        if (limit.aid != null) {
            root.appendNode(new TlvEntry(new TlvTag("9F5A"), limit.aid.getBytes()));
        }
        // appendInt decides the integer encoding; with the callers' values this writes 200000,
        // then 10000 for DF24 and 10000 for DF25.
        root.appendInt(new TlvTag("DF23"), limit.floorLimit);
        root.appendInt(new TlvTag("DF24"), limit.thresholdValue);
        root.appendInt(new TlvTag("DF25"), limit.maxTargetPercent);
        root.appendNode(new TlvEntry(new TlvTag("DF30"), encodeCapabilityFlags(flags)));
        root.appendNode(new TlvEntry(new TlvTag("DF32"), HexUtils.hexToBytes("01")));
        return root.toBytes();
    }

    /**
     * Packs the flags into a single byte, with bitN set to value 2^(N-1). For example
     * bit4+bit5+bit6 gives 0x08|0x10|0x20 = 0x38, and adding bit7 and bit8 gives 0xF8. The order
     * of the ORs does not affect the result, and bits 1 to 3 are always zero.
     */
    private static byte[] encodeCapabilityFlags(CapabilityFlags flags) {
        byte[] bytes = new byte[1];
        if (flags.bit4) {
            bytes[0] = (byte) (bytes[0] | 8);
        }
        if (flags.bit5) {
            bytes[0] = (byte) (bytes[0] | 16);
        }
        if (flags.bit6) {
            bytes[0] = (byte) (bytes[0] | 32);
        }
        if (flags.bit8) {
            bytes[0] = (byte) (bytes[0] | 128);
        }
        if (flags.bit7) {
            bytes[0] = (byte) (bytes[0] | 64);
        }
        return bytes;
    }

    /**
     * Calls selectApplication on the client before it registers a single AID. That AID starts from
     * the createAidConfig defaults and then gets its own TDOL, DDOL, selection flags and all three
     * TAC values.
     */
    public static void loadAidConfigs() {
        PosEmvCoreClient client = PosEmvCoreClient.getInstance();
        client.selectApplication();
        AidConfig visa = createAidConfig("A0000008030001", "0001");
        // These assignments overwrite what createAidConfig just set. Removing one silently brings
        // back the shared default for that field.
        visa.tdol = HexUtils.hexToBytes("9F3704");
        visa.ddol = HexUtils.hexToBytes("9F3704");
        visa.selectionFlags = HexUtils.hexToBytes("00");
        visa.tacDenial = HexUtils.hexToBytes("0010000000");
        visa.tacOnline = HexUtils.hexToBytes("fc60acf800");
        visa.tacDefault = HexUtils.hexToBytes("fc60242800");
        // The AID reaches the client only through this call; nothing before it sends anything.
        client.configureKernel(visa);
    }

    /**
     * Encodes DF30, DF32, DF1B and 9F6E, in that order, from the fixed capability flags and the
     * Kernel7Options defaults, then sends them with command number 7.
     */
    public static void loadKernel7Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();
        Kernel7Options options = new Kernel7Options();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;
        capFlags.bit8 = true;
        capFlags.bit7 = true;
        // With all five flags set, DF30 carries 0xF8.
        root.appendNode(new TlvEntry(new TlvTag("DF30"), encodeCapabilityFlags(capFlags)));
        root.appendNode(new TlvEntry(new TlvTag("DF32"), HexUtils.hexToBytes("01")));

        // A one-byte DF1B value whose only possible bit is 0x01. With reserved false by default,
        // it goes out as 0x00.
        byte[] cfg4 = new byte[1];
        if (options.reserved) cfg4[0] = (byte)(cfg4[0] | 0x01);
        root.appendNode(new TlvEntry(new TlvTag("DF1B"), cfg4));

        // Four-byte 9F6E built from the options. The defaults set byte 1 to 0x80|0x40|0x04 = 0xC4
        // and byte 2 to 0x80|0x40|0x20 = 0xE0, and leave bytes 3 and 4 at 0x00, giving C4 E0 00
        // 00.
        byte[] cfg3 = new byte[4];
        if (options.byte1Bit8) cfg3[0] = (byte)(cfg3[0] | 0x80);
        if (options.byte1Bit7) cfg3[0] = (byte)(cfg3[0] | 0x40);
        if (options.byte1Bit3) cfg3[0] = (byte)(cfg3[0] | 0x04);
        if (options.byte2Bit8) cfg3[1] = (byte)(cfg3[1] | 0x80);
        if (options.byte2Bit7) cfg3[1] = (byte)(cfg3[1] | 0x40);
        if (options.byte2Bit6) cfg3[1] = (byte)(cfg3[1] | 0x20);
        if (options.byte3Bit8) cfg3[2] = (byte)(cfg3[2] | 0x80);
        if (options.byte4Bit8) cfg3[3] = (byte)(cfg3[3] | 0x80);
        if (options.byte4Bit7) cfg3[3] = (byte)(cfg3[3] | 0x40);
        root.appendNode(new TlvEntry(new TlvTag("9F6E"), cfg3));

        // toBytes is called once, after every entry has been appended; anything appended later
        // would not be sent.
        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().executeCommand(7, params);
    }

    /**
     * Builds 17 positional DF01 slots. Each slot is either an empty DF01 or a full limit record
     * carrying only the DF30 bits 4 to 6 (0x38). The bundle then goes to getParam with number 2.
     */
    public static void loadKernel2Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;

        // The slot count sets how many DF01 entries are emitted, so changing it shifts every later
        // slot.
        int numAids = 17;
        TransactionLimit[] limits = new TransactionLimit[numAids];
        for (int i = 0; i < numAids; i++) {
            limits[i] = new TransactionLimit();
            // Only slots 0, 2 and 15 are marked for encoding; the other 14 become empty DF01
            // entries. The value "1" is only a marker.
            if (i == 0 || i == 2 || i == 15) {
                limits[i].aid = "1";
            }
            limits[i].floorLimit = 200000;
            limits[i].thresholdValue = 10000;
            limits[i].maxTargetPercent = 10000;
        }

        // A set program id only marks a slot to encode; the id itself is cleared and not sent.
        int i = 0;
        while (true) {
            if (i >= numAids) {
                break;
            }
            TransactionLimit limit = limits[i];
            if (limit.aid == null) {
                // An empty DF01 keeps the slot's position in the stream without sending any limit
                // data.
                root.appendEmpty(new TlvTag("DF01"));
            } else {
                // Clearing aid before encodeTransactionLimit runs is why 9F5A never appears in
                // these records. Swap the two lines and the character bytes of "1" would be sent.
                limits[i].aid = null;
                root.appendNode(new TlvEntry(new TlvTag("DF01"), encodeTransactionLimit(limit, capFlags)));
            }
            i++;
        }
        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().getParam(2, params);
    }

    /**
     * Calls initCard first, then registers one CA public key record built by createCapkConfig from
     * fixed hex values.
     */
    public static void loadCapkConfig() {
        PosEmvCoreClient client = PosEmvCoreClient.getInstance();
        client.initCard();
        CapkConfig capk = createCapkConfig(
            "A000000803",
            "01",
            "C4BC12801C975A0F13F81290D953313BB0ACB341458E8A07C77DDE0DA558C27886FE29C289C6E3480F6C6B39563F1E63E17C2E80C7A4C16CC9E9BDBC5A9BB5806EE983059643C5351A990A6938F616D828E7CB865016B16CF6809087D568C7874DBA67785600B64F1E148187DC75BC3FD30FDA63C5FC9E91C6958CE2986CD0FA3354D62AE00E5CDD144C220A228DA7C948918DEE92AD3DB69326600865A4229963E3FB94D9E79AC4350AC9ED44274EBD",
            "03",
            "679E55E79E62D0E40B65311C70813E9EC005B934"
        );
        // The key takes effect only through loadTerminal; creating the object alone sends nothing.
        client.loadTerminal(capk);
    }

    // Fields are named by the byte and bit (from 1, least significant) they set in 9F6E.
    static class Kernel7Options {
        /**
         * These defaults are the only source of the 9F6E bits, since no code changes an instance
         * after it is created.
         */
        boolean byte1Bit8 = true, byte1Bit7 = true, byte1Bit3 = true, byte2Bit8 = true, byte2Bit7 = true, byte2Bit6 = true, byte3Bit8 = false, byte4Bit8 = false, byte4Bit7 = false, reserved = false;
    }

    /**
     * Same layout as kernel 7 without DF1B. DF30 is 0xF8, then a four-byte 9F66 built from
     * Kernel6Options, sent with command number 6.
     */
    public static void loadKernel6Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();
        Kernel6Options options = new Kernel6Options();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;
        capFlags.bit8 = true;
        capFlags.bit7 = true;
        root.appendNode(new TlvEntry(new TlvTag("DF30"), encodeCapabilityFlags(capFlags)));
        root.appendNode(new TlvEntry(new TlvTag("DF32"), HexUtils.hexToBytes("01")));

        // With the defaults, byte 1 is 0x80|0x20|0x10|0x04|0x02 = 0xB6 and byte 3 is 0x40, because
        // issuerUpdateSupported is false. The value sent is B6 00 40 00.
        byte[] cfg = new byte[4];
        if (options.magStripeModeSupported) cfg[0] = (byte) (cfg[0] | 0x80);
        if (options.qualifiedEmvSupported) cfg[0] = (byte) (cfg[0] | 0x20);
        if (options.contactChipSupported) cfg[0] = (byte) (cfg[0] | 0x10);
        if (options.offlineOnlyReader) cfg[0] = (byte) (cfg[0] | 8);
        if (options.onlinePinSupported) cfg[0] = (byte) (cfg[0] | 0x04);
        if (options.signatureSupported) cfg[0] = (byte) (cfg[0] | 0x02);
        if (options.issuerUpdateSupported) cfg[2] = (byte) (cfg[2] | 0x80);
        if (options.consumerDeviceCvmSupported) cfg[2] = (byte) (cfg[2] | 0x40);
        root.appendNode(new TlvEntry(new TlvTag("9F66"), cfg));

        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().executeCommand(6, params);
    }

    /**
     * Calls verifyPin on the client, then applies two exception entries that differ only in PAN
     * and PAN sequence value (00 and 01). Each entry goes through its own applyConfig call.
     */
    public static void loadExceptionFile() {
        PosEmvCoreClient client = PosEmvCoreClient.getInstance();
        client.verifyPin();

        ConfigParams config1 = new ConfigParams();
        config1.pan = HexUtils.hexToBytes("5413339123401596");
        config1.panSequence = HexUtils.hexToBytes("00");
        client.applyConfig(config1);

        ConfigParams config2 = new ConfigParams();
        config2.pan = HexUtils.hexToBytes("5413339123401196");
        config2.panSequence = HexUtils.hexToBytes("01");
        client.applyConfig(config2);
    }

    /**
     * The Config bytes are a fixed literal rather than being built with TlvEncoder as the other
     * kernel methods do. Any change has to be made directly in the encoded hex, lengths included.
     */
    public static void loadKernel25Config() {
        Bundle params = new Bundle();
        params.putByteArray("Config", HexUtils.hexToBytes("9F5303730000DF1B013FDF300107DF310101DF320101"));
        PosEmvCoreClient.getInstance().executeCommand(25, params);
    }

    /**
     * Sends six fixed tag/value pairs with command number 5. Unlike kernels 3, 4, 6, 7 and 8, it
     * sends no DF30 capability byte and no DF32.
     */
    public static void loadKernel5Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();
        root.appendNode(new TlvEntry(new TlvTag("DF8118"), HexUtils.hexToBytes("60")));
        root.appendNode(new TlvEntry(new TlvTag("DF8119"), HexUtils.hexToBytes("08")));
        root.appendNode(new TlvEntry(new TlvTag("DF811E"), HexUtils.hexToBytes("10")));
        root.appendNode(new TlvEntry(new TlvTag("DF812C"), HexUtils.hexToBytes("00")));
        root.appendNode(new TlvEntry(new TlvTag("DF811A"), HexUtils.hexToBytes("9F6A04")));
        root.appendNode(new TlvEntry(new TlvTag("DF811B"), HexUtils.hexToBytes("30")));
        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().executeCommand(5, params);
    }

    /**
     * Defaults only. offlineOnlyReader and issuerUpdateSupported stay false, so their bits (0x08
     * in byte 1 and 0x80 in byte 3) are never set.
     */
    static class Kernel6Options {
        boolean magStripeModeSupported = true, qualifiedEmvSupported = true, contactChipSupported = true, offlineOnlyReader = false, onlinePinSupported = true, signatureSupported = true, issuerUpdateSupported = false, consumerDeviceCvmSupported = true;
    }

    /**
     * Same pattern as kernel 6: DF30 is 0xF8 and DF32 is 0x01, followed by a four-byte 9F66 from
     * Kernel8Options, sent with command number 8.
     */
    public static void loadKernel8Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();
        Kernel8Options options = new Kernel8Options();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;
        capFlags.bit8 = true;
        capFlags.bit7 = true;
        root.appendNode(new TlvEntry(new TlvTag("DF30"), encodeCapabilityFlags(capFlags)));
        root.appendNode(new TlvEntry(new TlvTag("DF32"), HexUtils.hexToBytes("01")));

        // Only byte 1 is ever set here. The defaults give 0x80|0x40|0x20|0x08 = 0xE8, so the value
        // is E8 00 00 00.
        byte[] cfg = new byte[4];
        if (options.magStripeModeSupported) cfg[0] = (byte) (cfg[0] | 0x80);
        if (options.emvModeSupported) cfg[0] = (byte) (cfg[0] | 0x40);
        if (options.qualifiedEmvSupported) cfg[0] = (byte) (cfg[0] | 0x20);
        if (options.contactChipSupported) cfg[0] = (byte) (cfg[0] | 0x10);
        if (options.offlineOnlyReader) cfg[0] = (byte) (cfg[0] | 8);
        if (options.onlinePinSupported) cfg[0] = (byte) (cfg[0] | 0x04);
        if (options.signatureSupported) cfg[0] = (byte) (cfg[0] | 0x02);
        if (options.odaForOnlineSupported) cfg[0] = (byte) (cfg[0] | 0x01);
        root.appendNode(new TlvEntry(new TlvTag("9F66"), cfg));

        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().executeCommand(8, params);
    }

    /**
     * The private fields are still readable by the enclosing class, because Java grants an outer
     * class access to its nested class's private members.
     */
    static class Kernel8Options {
        private boolean magStripeModeSupported = true, emvModeSupported = true, qualifiedEmvSupported = true, contactChipSupported = false, offlineOnlyReader = true, onlinePinSupported = false, signatureSupported = false, odaForOnlineSupported = false;
    }

    /**
     * Calls readCardData first, then passes two key-selection entries to loadKeys. They differ
     * only in RID and share the same certificate serial and key index.
     */
    public static void loadDefaultAids() {
        PosEmvCoreClient client = PosEmvCoreClient.getInstance();
        client.readCardData();

        AidSelectionConfig aid0 = new AidSelectionConfig();
        aid0.rid = HexUtils.hexToBytes("A000000124");
        aid0.certSerial = HexUtils.hexToBytes("001000");
        aid0.keyIndex = -8;
        client.loadKeys(aid0);

        AidSelectionConfig aid1 = new AidSelectionConfig();
        aid1.rid = HexUtils.hexToBytes("A000000224");
        aid1.certSerial = HexUtils.hexToBytes("001000");
        aid1.keyIndex = -8;
        client.loadKeys(aid1);
    }

    /**
     * Encodes two AID profiles as consecutive DF01 entries and passes them to processTransaction
     * rather than executeCommand. The profiles are identical except for profileId and the key
     * index of their single key.
     */
    public static void loadCombinationProfiles() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();

        AidProfile profile1 = new AidProfile();
        profile1.profileId = HexUtils.hexToBytes("1010");
        profile1.timeout = 60;
        profile1.options = HexUtils.hexToBytes("B500");
        // The parameter block and default key are opaque bytes here; encodeAidProfile passes them
        // through unchanged as DF19 and DF20.
        profile1.parameterBlock = HexUtils.hexToBytes("0106053005010111000002000102010206000A0101030201020304050607081122330102010215050110101000000000100001000000010203000102040100000000000000000000000000000000000000000000000000000000000000000000");
        profile1.defaultKey = HexUtils.hexToBytes("13131313131313131313131313131313");
        profile1.keys = new ArrayList<>();
        CaPublicKey capk1 = new CaPublicKey();
        capk1.keyIndex = 1;
        capk1.keyValue = HexUtils.hexToBytes("D694705EDF0DFBB52023C134CEB954E5");
        capk1.checkValue = HexUtils.hexToBytes("A32BBA");
        profile1.keys.add(capk1);
        // Each profile's 16-byte key and 3-byte check value pass the length filter in
        // encodeAidProfile, so each DF01 holds one DF02 key entry.
        root.appendNode(new TlvEntry(new TlvTag("DF01"), encodeAidProfile(profile1)));

        AidProfile profile2 = new AidProfile();
        profile2.profileId = HexUtils.hexToBytes("1011");
        profile2.timeout = 60;
        profile2.options = HexUtils.hexToBytes("B500");
        profile2.parameterBlock = HexUtils.hexToBytes("0106053005010111000002000102010206000A0101030201020304050607081122330102010215050110101000000000100001000000010203000102040100000000000000000000000000000000000000000000000000000000000000000000");
        profile2.defaultKey = HexUtils.hexToBytes("13131313131313131313131313131313");
        profile2.keys = new ArrayList<>();
        CaPublicKey capk2 = new CaPublicKey();
        // keyIndex is not assigned, so it keeps Java's default of 0 and the DF30 byte inside this
        // key entry is 00.
        capk2.keyValue = HexUtils.hexToBytes("D694705EDF0DFBB52023C134CEB954E5");
        capk2.checkValue = HexUtils.hexToBytes("A32BBA");
        profile2.keys.add(capk2);
        root.appendNode(new TlvEntry(new TlvTag("DF01"), encodeAidProfile(profile2)));

        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().processTransaction(params);
    }

    /**
     * Encodes one key as DF30 (the single index byte), DF31 (key value) and DF32 (check value).
     * These tags sit inside a DF02 wrapper, so they are separate from the top-level DF30 and DF32
     * used by the kernel methods.
     */
    private static byte[] encodeCaPublicKey(CaPublicKey key) {
        TlvEncoder encoder = new TlvEncoder();
        encoder.appendByteValue(new TlvTag("DF30"), key.keyIndex);
        encoder.appendNode(new TlvEntry(new TlvTag("DF31"), key.keyValue));
        encoder.appendNode(new TlvEntry(new TlvTag("DF32"), key.checkValue));
        return encoder.toBytes();
    }

    /**
     * Writes DF16 to DF20 from the profile fields, then a DF21 list of DF02-wrapped keys. Because
     * timeout is a byte, 60 is written as 0x3C.
     */
    private static byte[] encodeAidProfile(AidProfile profile) {
        TlvEncoder encoder = new TlvEncoder();
        encoder.appendNode(new TlvEntry(new TlvTag("DF16"), profile.profileId));
        encoder.appendByteValue(new TlvTag("DF17"), profile.timeout);
        encoder.appendNode(new TlvEntry(new TlvTag("DF18"), profile.options));
        encoder.appendNode(new TlvEntry(new TlvTag("DF19"), profile.parameterBlock));
        encoder.appendNode(new TlvEntry(new TlvTag("DF20"), profile.defaultKey));
        // If keys is null, DF21 is left out altogether. If keys is non-null but every key is
        // rejected, DF21 is still written and wraps an empty encoder's output.
        if (profile.keys != null) {
            TlvEncoder capkEncoder = new TlvEncoder();
            for (CaPublicKey capk : profile.keys) {
                // Keys must be 8 or 16 bytes with a 3-byte check value; others are skipped.
                if (capk == null || capk.keyValue == null || (capk.keyValue.length != 8 && capk.keyValue.length != 16) || capk.checkValue == null || capk.checkValue.length != 3) {
                    continue;
                }
                capkEncoder.appendNode(new TlvEntry(new TlvTag("DF02"), encodeCaPublicKey(capk)));
            }
            // The key list is encoded in a separate encoder so that all DF02 entries end up nested
            // as the value of a single DF21.
            encoder.appendNode(new TlvEntry(new TlvTag("DF21"), capkEncoder.toBytes()));
        }
        return encoder.toBytes();
    }

    /**
     * Carries one key for encodeCaPublicKey. Only keys with an 8- or 16-byte value and a 3-byte
     * check value are ever encoded.
     */
    static class CaPublicKey {
        private byte keyIndex;
        private byte[] keyValue;
        private byte[] checkValue;
    }

    /**
     * Fields map one-to-one onto DF16 to DF21 in encodeAidProfile. A null byte-array field is
     * passed to TlvEntry as is.
     */
    static class AidProfile {
        private byte timeout;
        private byte[] profileId;
        private byte[] options;
        private byte[] parameterBlock;
        private byte[] defaultKey;
        private List<CaPublicKey> keys;
    }

    /**
     * Sends merchant and terminal identity strings as byte arrays, plus a set of feature switches,
     * with command number 1. Each string value goes in as its characters' bytes from
     * String.getBytes, so "22" is two bytes, not one.
     */
    public static void loadTerminalParams() {
        PosEmvCoreClient client = PosEmvCoreClient.getInstance();
        Bundle params = new Bundle();

        params.putByteArray("TerminalId", "Terminal".getBytes());
        params.putByteArray("MerchantId", "000000000000000".getBytes());
        params.putByteArray("MerchantCategoryCode", "0364".getBytes());
        params.putByteArray("MerchantName", "Railway Operator".getBytes());
        params.putByteArray("TerminalCountryCode", "0364".getBytes());
        params.putByteArray("TransCurrencyCode", "0364".getBytes());
        params.putByteArray("TransCurrencyExp", "00".getBytes());
        params.putByteArray("TransReferCurrencyCode", "0364".getBytes());
        params.putByteArray("TransReferCurrencyExp", "00".getBytes());
        params.putByteArray("TerminalType", "22".getBytes());
        params.putByteArray("TerminalCapability", "E0F8C8".getBytes());
        params.putByteArray("TerminalExCapability", "F000F0F001".getBytes());
        params.putByteArray("TerminalEntryMode", "05".getBytes());
        // The switches are plain Bundle booleans rather than TLV. The four set to false are still
        // put in the bundle explicitly.
        params.putBoolean("Pse", true);
        params.putBoolean("CardHolderConfirm", true);
        params.putBoolean("LanguageSelect", true);
        params.putBoolean("DefaultDDOL", true);
        params.putBoolean("DefaultTDOL", true);
        params.putBoolean("BypassPINEntry", true);
        params.putBoolean("SubsequentBypassPINEntry", true);
        params.putBoolean("GetDataForPINCounter", true);
        params.putBoolean("FloorLimitChecking", true);
        params.putBoolean("RandomTransactionSelection", true);
        params.putBoolean("VelocityChecking", true);
        params.putBoolean("ExceptionFile", true);
        params.putBoolean("RevocationIssuerPublicKey", true);
        params.putBoolean("IssuerReferral", false);
        params.putBoolean("UnableToGoOnline", false);
        params.putBoolean("ForcedOnline", false);
        params.putBoolean("ForcedAccept", false);

        client.executeCommand(1, params);
    }

    /**
     * Defaults only, and there is no mag-stripe or EMV-mode field, so bits 0x80 and 0x40 of byte 1
     * are never set for kernel 4.
     */
    static class Kernel4Options {
        boolean qualifiedEmvSupported = true, contactChipSupported = true, offlineOnlyReader = false, onlinePinSupported = true, signatureSupported = true, consumerDeviceCvmSupported = true;
    }

    /**
     * DF30 is 0xF8 and DF32 is 0x01, then a four-byte 9F66 from Kernel4Options, sent with command
     * number 4.
     */
    public static void loadKernel4Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();
        Kernel4Options options = new Kernel4Options();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;
        capFlags.bit8 = true;
        capFlags.bit7 = true;
        root.appendNode(new TlvEntry(new TlvTag("DF30"), encodeCapabilityFlags(capFlags)));
        root.appendNode(new TlvEntry(new TlvTag("DF32"), HexUtils.hexToBytes("01")));

        // The defaults give byte 1 as 0x20|0x10|0x04|0x02 = 0x36 and byte 3 as 0x40, so the value
        // is 36 00 40 00.
        byte[] cfg = new byte[4];
        if (options.qualifiedEmvSupported) cfg[0] = (byte) (cfg[0] | 0x20);
        if (options.contactChipSupported) cfg[0] = (byte) (cfg[0] | 0x10);
        if (options.offlineOnlyReader) cfg[0] = (byte) (cfg[0] | 0x08);
        if (options.onlinePinSupported) cfg[0] = (byte) (cfg[0] | 0x04);
        if (options.signatureSupported) cfg[0] = (byte) (cfg[0] | 0x02);
        if (options.consumerDeviceCvmSupported) cfg[2] = (byte) (cfg[2] | 0x40);
        root.appendNode(new TlvEntry(new TlvTag("9F66"), cfg));

        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().executeCommand(4, params);
    }

    /**
     * Defaults only. The fields map onto 9F66 bits in loadKernel3Config and reserved onto the DF1B
     * bit. Bit 0x40 of byte 1 has no field, so it is always clear.
     */
    static class Kernel3Options {
        boolean partialMatch = false;
        boolean onlineEnabled = true;
        boolean cvmRequired = true;
        boolean statusCheck = false;
        boolean zeroAmountAllowed = true;
        boolean signatureSupported = true;
        boolean odaForOnlineSupported = false;
        boolean issuerUpdateSupported = false;
        boolean consumerDeviceCvmSupported = true;
        boolean reserved = false;
    }

    /**
     * Same layout as kernel 7 (DF30, DF32, DF1B, then a four-byte tag), but the tag is 9F66 and
     * the bundle goes with command number 3.
     */
    public static void loadKernel3Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();
        Kernel3Options options = new Kernel3Options();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;
        capFlags.bit8 = true;
        capFlags.bit7 = true;
        root.appendNode(new TlvEntry(new TlvTag("DF30"), encodeCapabilityFlags(capFlags)));
        root.appendNode(new TlvEntry(new TlvTag("DF32"), HexUtils.hexToBytes("01")));

        byte[] cfg4 = new byte[1];
        if (options.reserved) cfg4[0] = (byte)(cfg4[0] | 0x01);
        root.appendNode(new TlvEntry(new TlvTag("DF1B"), cfg4));

        // The defaults give byte 1 as 0x20|0x10|0x04|0x02 = 0x36 and byte 3 as 0x40, so the value
        // is 36 00 40 00 and DF1B is 00.
        byte[] cfg3 = new byte[4];
        if (options.partialMatch) cfg3[0] = (byte)(cfg3[0] | 0x80);
        if (options.onlineEnabled) cfg3[0] = (byte)(cfg3[0] | 0x20);
        if (options.cvmRequired) cfg3[0] = (byte)(cfg3[0] | 0x10);
        if (options.statusCheck) cfg3[0] = (byte)(cfg3[0] | 0x08);
        if (options.zeroAmountAllowed) cfg3[0] = (byte)(cfg3[0] | 0x04);
        if (options.signatureSupported) cfg3[0] = (byte)(cfg3[0] | 0x02);
        if (options.odaForOnlineSupported) cfg3[0] = (byte)(cfg3[0] | 0x01);
        if (options.issuerUpdateSupported) cfg3[2] = (byte)(cfg3[2] | 0x80);
        if (options.consumerDeviceCvmSupported) cfg3[2] = (byte)(cfg3[2] | 0x40);
        root.appendNode(new TlvEntry(new TlvTag("9F66"), cfg3));

        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().executeCommand(3, params);
    }

    /**
     * One limit record for encodeTransactionLimit. A null aid means no 9F5A, and loadKernel2Config
     * also uses a non-null aid as a marker that the slot should be encoded.
     */
    static class TransactionLimit {
        private String aid;
        private int floorLimit;
        private int maxTargetPercent;
        private int thresholdValue;
    }

    // Bits of the DF30 byte, numbered from 1 (least significant).
    static class CapabilityFlags {
        boolean bit6, bit4, bit5, bit8, bit7;
    }

    /**
     * Builds three DF01 limit records that differ only in their aid string and carry DF30 0x38,
     * then passes them to getParam with number 1.
     */
    public static void loadKernel1Config() {
        Bundle params = new Bundle();
        TlvEncoder root = new TlvEncoder();

        CapabilityFlags capFlags = new CapabilityFlags();
        capFlags.bit6 = true;
        capFlags.bit4 = true;
        capFlags.bit5 = true;

        TransactionLimit limit1 = new TransactionLimit();
        // This aid reaches 9F5A as character bytes, so "01", "010203" and "0102030405" are sent as
        // 2, 6 and 10 bytes.
        limit1.aid = "01";
        limit1.floorLimit = 200000;
        limit1.thresholdValue = 10000;
        limit1.maxTargetPercent = 10000;
        root.appendNode(new TlvEntry(new TlvTag("DF01"), encodeTransactionLimit(limit1, capFlags)));

        TransactionLimit limit2 = new TransactionLimit();
        limit2.aid = "010203";
        limit2.floorLimit = 200000;
        limit2.thresholdValue = 10000;
        limit2.maxTargetPercent = 10000;
        root.appendNode(new TlvEntry(new TlvTag("DF01"), encodeTransactionLimit(limit2, capFlags)));

        TransactionLimit limit3 = new TransactionLimit();
        limit3.aid = "0102030405";
        limit3.floorLimit = 200000;
        limit3.thresholdValue = 10000;
        limit3.maxTargetPercent = 10000;
        root.appendNode(new TlvEntry(new TlvTag("DF01"), encodeTransactionLimit(limit3, capFlags)));

        params.putByteArray("Config", root.toBytes());
        PosEmvCoreClient.getInstance().getParam(1, params);
    }
}
