// Stand-in for net.minecraft.nbt.NumericTag and the number tags (ByteTag, IntTag, LongTag, FloatTag, DoubleTag): one typed number.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte type;
    private final Number data;

    NumericTag(int type, Number data) {
        this.type = (byte) type;
        this.data = data;
    }

    @Override
    public byte m_7060_() {
        return type;
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    public long m_7046_() {
        return data.longValue();
    }

    public int m_7047_() {
        return data.intValue();
    }

    public byte m_7063_() {
        return data.byteValue();
    }

    public double m_7061_() {
        return data.doubleValue();
    }

    public float m_7057_() {
        return data.floatValue();
    }

    @Override
    public String toString() {
        return data + switch (type) {
            case TAG_BYTE -> "b";
            case TAG_LONG -> "L";
            case TAG_FLOAT -> "f";
            case TAG_DOUBLE -> "d";
            default -> "";
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag other && other.type == type && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
