/*
 * Reads lake catalog client limits and flags from a Hadoop Configuration through
 * HiveConfigCenterImpl, then sends two hex identifiers through UUIDCodec and back. The
 * configuration half only reads values. The codec half must run in a fixed order: compress, then
 * flip the packed buffer, then decompress.
 */
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.exec.lakeformation.HiveConfigCenterImpl;
import org.apache.orc.ext.codec.UUIDCodec;

/**
 * Reads a few lake catalog client settings through HiveConfigCenterImpl, and packs two UUIDs with
 * UUIDCodec and unpacks them.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Passing false loads no default resources, so only the one key set below differs from the
        // defaults: listTables gives 200, while the connect timeout falls back to 600000 ms, as
        // HiveConfigCenterImplTest expects.
        Configuration conf = new Configuration(false);
        conf.set("lakecat.listTables.limit", "200");
        HiveConfigCenterImpl center = new HiveConfigCenterImpl(conf);
        System.out.println("listTables limit    : " + center.getListTablesLimit());
        System.out.println("listDatabases limit : " + center.getListDatabasesLimit());
        System.out.println("connect timeout (ms): " + center.getConnectTimeout());
        System.out.println("async dual sync     : " + center.isSyncAsyncEnable());

        String first = "123e4567-e89b-12d3-a456-426614174000";
        String second = "0123456789ABCDEF0123456789ABCDEF";
        ByteBuffer in = ByteBuffer.wrap((first + second).getBytes(StandardCharsets.US_ASCII));
        // The lengths 36 and 32 tell the codec where each value ends in the joined text. The
        // buffer starts at position 0 with limit 2, one entry per value.
        IntBuffer lengths = IntBuffer.wrap(new int[] {first.length(), second.length()});
        ByteBuffer packed = ByteBuffer.allocate(64);
        UUIDCodec codec = new UUIDCodec();
        if (!codec.compress(in, packed, lengths)) {
            throw new IllegalStateException("UUIDCodec rejected the values");
        }
        System.out.println("packed " + in.remaining() + " characters into " + packed.position() + " bytes");

        // The flip makes the bytes just written readable for decompress; without it the codec
        // would read the unused space after them.
        packed.flip();
        ByteBuffer text = ByteBuffer.allocate(128);
        codec.decompress(packed, text);
        // No flip is needed here, because decompress already leaves text flipped for reading, as
        // ColumnCompressionCodec documents.
        String unpacked = StandardCharsets.US_ASCII.decode(text).toString();
        System.out.println("unpacked: " + unpacked.substring(0, first.length()));
        System.out.println("unpacked: " + unpacked.substring(first.length()));
    }
}
