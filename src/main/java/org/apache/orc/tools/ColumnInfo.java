/*
 * Holds, for one column, a set of byte counts split by stream kind plus three caller-supplied
 * strings, and sums those counts into a total size. The full constructor copies every argument
 * into its field and then stores a snapshot of that sum. getCOLUMN_SIZE recomputes the sum from
 * the current fields on each call, so it follows later setter calls, while the stored snapshot
 * does not.
 */
package org.apache.orc.tools;

public class ColumnInfo {

    private String RATIO_DICTIONARY;
    private int COLUMN;
    private long PRESENT;
    private long DATA;
    private long LENGTH;
    private long DICTIONARY_DATA;
    private long DICTIONARY_COUNT;
    private long SECONDARY;
    private long ROW_INDEX;
    private long BLOOM_FILTER;
    private long BLOOM_FILTER_UTF8;
    private String RATIO;
    private String FILEDVALUE;
    /**
     * Written only by the full constructor; the no-arg constructor leaves it 0, and no setter
     * changes it.
     */
    private long    COLUMN_SIZE;

    /**
     * Leaves every count at 0 and every string null, so getCOLUMN_SIZE returns 0 until setters
     * run.
     */
    public ColumnInfo() {
    }

    /**
     * Arguments are assigned in parameter order, and the three strings are stored as given without
     * any check or parsing.
     */
    public ColumnInfo(String RATIO_DICTIONARY, int COLUMN, long PRESENT, long DATA, long LENGTH, long DICTIONARY_DATA, long DICTIONARY_COUNT, long SECONDARY, long ROW_INDEX, long BLOOM_FILTER, long BLOOM_FILTER_UTF8, String RATIO, String FILEDVALUE) {
        this.RATIO_DICTIONARY = RATIO_DICTIONARY;
        this.COLUMN = COLUMN;
        this.PRESENT = PRESENT;
        this.DATA = DATA;
        this.LENGTH = LENGTH;
        this.DICTIONARY_DATA = DICTIONARY_DATA;
        this.DICTIONARY_COUNT = DICTIONARY_COUNT;
        this.SECONDARY = SECONDARY;
        this.ROW_INDEX = ROW_INDEX;
        this.BLOOM_FILTER = BLOOM_FILTER;
        this.BLOOM_FILTER_UTF8 = BLOOM_FILTER_UTF8;
        this.RATIO = RATIO;
        this.FILEDVALUE = FILEDVALUE;
        // Must stay after all nine count assignments, or the snapshot would miss counts still at
        // 0.
        this.COLUMN_SIZE = getCOLUMN_SIZE();
    }

    /**
     * Adds nine counts, including both dictionary fields, and boxes the long into a Long. For
     * example, PRESENT 10, DATA 200 and ROW_INDEX 30 with the rest 0 gives 240. A sum past
     * Long.MAX_VALUE wraps without error.
     */
    public Long getCOLUMN_SIZE() {
       return this.PRESENT+this.DATA+this.LENGTH+this.DICTIONARY_COUNT+this.DICTIONARY_DATA+this.SECONDARY+this.ROW_INDEX+this.BLOOM_FILTER+this.BLOOM_FILTER_UTF8;
    }


    public String getFILEDVALUE() {
        return FILEDVALUE;
    }

    public void setFILEDVALUE(String FILEDVALUE) {
        this.FILEDVALUE = FILEDVALUE;
    }

    public String getRATIO() {
        return RATIO;
    }

    public void setRATIO(String RATIO) {
        this.RATIO = RATIO;
    }

    public String getRATIO_DICTIONARY() {
        return RATIO_DICTIONARY;
    }

    public void setRATIO_DICTIONARY(String RATIO_DICTIONARY) {
        this.RATIO_DICTIONARY = RATIO_DICTIONARY;
    }

    public int getCOLUMN() {
        return COLUMN;
    }

    public void setCOLUMN(int COLUMN) {
        this.COLUMN = COLUMN;
    }

    public long getPRESENT() {
        return PRESENT;
    }

    /**
     * Like every count setter, this changes what getCOLUMN_SIZE returns but not the stored
     * snapshot.
     */
    public void setPRESENT(long PRESENT) {
        this.PRESENT = PRESENT;
    }

    public long getDATA() {
        return DATA;
    }

    public void setDATA(long DATA) {
        this.DATA = DATA;
    }

    public long getLENGTH() {
        return LENGTH;
    }

    public void setLENGTH(long LENGTH) {
        this.LENGTH = LENGTH;
    }

    public long getDICTIONARY_DATA() {
        return DICTIONARY_DATA;
    }

    public void setDICTIONARY_DATA(long DICTIONARY_DATA) {
        this.DICTIONARY_DATA = DICTIONARY_DATA;
    }

    public long getDICTIONARY_COUNT() {
        return DICTIONARY_COUNT;
    }

    public void setDICTIONARY_COUNT(long DICTIONARY_COUNT) {
        this.DICTIONARY_COUNT = DICTIONARY_COUNT;
    }

    public long getSECONDARY() {
        return SECONDARY;
    }

    public void setSECONDARY(long SECONDARY) {
        this.SECONDARY = SECONDARY;
    }

    public long getROW_INDEX() {
        return ROW_INDEX;
    }

    public void setROW_INDEX(long ROW_INDEX) {
        this.ROW_INDEX = ROW_INDEX;
    }

    public long getBLOOM_FILTER() {
        return BLOOM_FILTER;
    }

    public void setBLOOM_FILTER(long BLOOM_FILTER) {
        this.BLOOM_FILTER = BLOOM_FILTER;
    }

    public long getBLOOM_FILTER_UTF8() {
        return BLOOM_FILTER_UTF8;
    }

    public void setBLOOM_FILTER_UTF8(long BLOOM_FILTER_UTF8) {
        this.BLOOM_FILTER_UTF8 = BLOOM_FILTER_UTF8;
    }



}
