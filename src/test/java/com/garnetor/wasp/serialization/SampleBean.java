/*
 * Public fields of primitive, string, calendar, byte array, decimal, int array, list, map and
 * nested types give a round trip one value of each kind; inner and other share the nested Inner
 * type.
 */
package com.garnetor.wasp.serialization;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Bean written and read back by SerializationRoundTripTest.
 */
public class SampleBean {
    public int count;
    public boolean flag;
    public double ratio;
    public String text;
    public Calendar when;
    public byte[] data;
    public BigDecimal amount;
    public int[] numbers;
    public List list;
    public Map map;
    public Inner inner;
    public Inner other;

    public static class Inner {
        public String name;
    }
}
