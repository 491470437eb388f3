/*
 * Hands out column compression codecs chosen from per-column settings and recycles them through a
 * static pool keyed by kind. A setting is a kind name, optionally followed by the
 * OrcColumnConf.POUND_SIGN separator and a format; only DATA and DICTIONARY_DATA streams get a
 * codec. A lookup reuses the most recently returned codec of that kind, re-initialised with the
 * new format, or builds a new one. returnCodec resets codecs and keeps at most 32 per kind,
 * closing the rest.
 */
package org.apache.orc.ext.codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.orc.OrcProto;
import org.apache.orc.ext.ColumnCompressionCodec;
import org.apache.orc.ext.ColumnCompressionKind;
import org.apache.orc.ext.OrcColumnConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ColumnCodecPool {

    private static final Logger LOG = LoggerFactory.getLogger(ColumnCodecPool.class);
    /**
     * Each kind's list is created lazily by returnCodec, used as a stack, and every access
     * synchronizes on the list itself.
     */
    private static final ConcurrentHashMap<ColumnCompressionKind, List<ColumnCompressionCodec>> POOL = new ConcurrentHashMap<>();
    private static final int MAX_PER_KIND = 32;

    /**
     * Get custom compression codec (if it exists) matched with column ID
     *
     * @param meta the file metadata
     * @param kind the type of stream
     * @param id   the column id
     * @return the ColumnCompressionCodec associated with the stream if exists, otherwise null
     */
    public static ColumnCompressionCodec getCustomizedCodec(Map<Integer, String> meta, OrcProto.Stream.Kind kind, int id) {
        if (null == meta || meta.isEmpty()) {
            return null;
        }
        // Keyed by column id; a missing or empty entry means the column has no custom codec.
        String conf = meta.get(id);
        if (null == conf || conf.isEmpty()) {
            return null;
        }
        if (conf.contains(OrcColumnConf.POUND_SIGN.value())) {
            // pair[0] is the kind name and pair[1] the format, and any further parts are ignored;
            // a setting that ends in the separator splits into one part, so its format is null.
            String[] pair = conf.split(OrcColumnConf.POUND_SIGN_REGEX.value());
            if (pair.length == 1) {
                return getCustomizedCodec(kind, pair[0], null);
            } else {
                return getCustomizedCodec(kind, pair[0], pair[1]);
            }
        } else {
            return getCustomizedCodec(kind, conf, null);
        }
    }

    private static ColumnCompressionCodec getCustomizedCodec(OrcProto.Stream.Kind kind, String type, String format) {
        switch (kind) {
        case DATA:
        case DICTIONARY_DATA:
            return createColumnCodec(type, format);
        default:
            return null;
        }
    }

    private static ColumnCompressionCodec createColumnCodec(String type, String format) {
        if (null == type || type.isEmpty()) {
            return null;
        }
        ColumnCompressionKind kind;
        try {
            // Names match regardless of case, so "gorilla" finds GORILLA; Locale.ROOT keeps the
            // upper-casing independent of the default locale.
            kind = ColumnCompressionKind.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            LOG.warn("Unsupported column compression type: {}", type, e);
            return null;
        }
        return getColumnCodec(kind, format);
    }

    private static ColumnCompressionCodec getColumnCodec(ColumnCompressionKind kind, String format) {
        if (kind == ColumnCompressionKind.NONE) {
            return null;
        }
        ColumnCompressionCodec codec = null;
        List<ColumnCompressionCodec> codecList = POOL.get(kind);
        if (null != codecList) {
            synchronized (codecList) {
                if (!codecList.isEmpty()) {
                    // Taking the last element makes removal cheap and returns the most recently
                    // pooled codec.
                    codec = codecList.remove(codecList.size() - 1);
                }
            }
        }
        if (codec == null) {
            codec = createColumnCodec(kind, format);
            LOG.info("Got brand-new codec " + kind);
        } else {
            LOG.debug("Got recycled codec");
            // Pooled codecs were reset, which for GorillaCodec clears its format, so the format
            // must be applied again here; among new codecs only GorillaCodec takes it, through its
            // constructor.
            codec.init(format);
        }
        return codec;
    }

    private static ColumnCompressionCodec createColumnCodec(ColumnCompressionKind kind, String format) {
        switch (kind) {
        case GORILLA:
            return new GorillaCodec(format);
        case CJSON:
            return new CJsonCodec();
        case UUID:
            return new UUIDCodec();
        case BASE64:
            return new Base64Codec();
        default:
            return null;
        }
    }

    public static void returnCodec(ColumnCompressionKind kind, ColumnCompressionCodec codec) {
        if (codec == null) {
            return;
        }
        assert kind != ColumnCompressionKind.NONE;
        try {
            // An exception from reset or close is logged and swallowed, and a codec whose reset
            // fails is not pooled.
            codec.reset();
            List<ColumnCompressionCodec> list = POOL.get(kind);
            if (list == null) {
                List<ColumnCompressionCodec> newList = new ArrayList<>();
                // putIfAbsent settles a race between threads creating the first list for a kind:
                // the losing thread uses the list that won.
                List<ColumnCompressionCodec> oldList = POOL.putIfAbsent(kind, newList);
                list = oldList == null ? newList : oldList;
            }
            synchronized (list) {
                if (list.size() < MAX_PER_KIND) {
                    list.add(codec);
                    return;
                }
            }
            codec.close();
        } catch (Exception ex) {
            LOG.error("Ignoring codec cleanup error", ex);
        }
    }

    public static int getPoolSize(ColumnCompressionKind kind) {
        if (kind == ColumnCompressionKind.NONE) {
            return 0;
        } else {
            List<ColumnCompressionCodec> codecList = POOL.get(kind);
            if (codecList == null) {
                return 0;
            } else {
                synchronized (codecList) {
                    return codecList.size();
                }
            }
        }
    }

    public static void clear() {
        // Drops every pooled codec without closing it.
        POOL.clear();
    }
}
