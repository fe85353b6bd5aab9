/*
 * Generates time-based identifier strings: the clock is read as a count split into lo and hi
 * halves, combined with a clock sequence and a node string, and formatted as hex groups. All
 * generator state is static and shared by every instance. uuidCreate serializes on mutex, keeps
 * values distinct within one clock reading by adding a counter, and starts a new clock sequence
 * when the clock goes backwards. Constructing an instance reseeds the random state and recomputes
 * the node.
 */
package com.garnetor.util;

public class UUIDgen {

    private static int CLOCK_SEQ_LAST = 0x3fff;
    private static long RAND_MASK = CLOCK_SEQ_LAST;
    private static String netaddress = null;

    static class UUIDT
    {
        long timeLow;
        int timeMid;
        int timeHiAndVersion;
        char clockSeqHiAndReserved;
        char clockSeqLow;
        String node;
        
        public String toString()
        {
            return 
                digits(this.timeLow, 8) + "-" +
                digits(this.timeMid, 4) + "-" +
                digits(this.timeHiAndVersion, 4) + "-" +
                digits(this.clockSeqHiAndReserved, 2) +
                digits(this.clockSeqLow, 2) + "-" +
                node;
        }
        
        /**
         * Gives 12 hex digits: time-low followed by both clock sequence bytes.
         */
        public String getNetAddress()       	   
        {
            return 
                digits(this.timeLow, 8) +
                digits(this.clockSeqHiAndReserved, 2) +
                digits(this.clockSeqLow, 2);
        }
    }

    /**
     * Formats val as exactly digits zero-padded hex digits, dropping higher bits. Example:
     * digits(0xab, 4) ORs in 0x10000 to get 0x100ab, whose hex 100ab loses its leading 1 to give
     * 00ab.
     */
    private static String digits(long val, int digits)
    {
        final long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }

    static class Unsigned64T {
        long lo;
        long hi;
    }



    
    
    /**
     * netaddress is static, so this changes the node for every instance until a later construction
     * recomputes it in uuidInit.
     */
    public void setNetAddress(String address)
    {
        UUIDgen.netaddress = address;
    }
    
    
    
    public UUIDgen()
    {
        uuidInit();
    }

    /**
     * The carry into hi is inferred from bit 31. Both operands set always carries, and exactly one
     * set carries when bit 31 of the sum is clear.
     */
    public void add64bTo64b(Unsigned64T A, Unsigned64T B, Unsigned64T TheSum) {
       if (((A.lo & 0x80000000L) ^ (B.lo & 0x80000000L)) != 0L) {
        TheSum.lo = A.lo + B.lo;
          TheSum.hi = A.hi + B.hi;
          if ((TheSum.lo & 0x80000000L) == 0L)
         TheSum.hi++;
       } else {
          if ((A.lo & 0x80000000L) != 0L) {
         TheSum.lo = A.lo + B.lo;
        TheSum.hi = A.hi + B.hi + 1;
         } else {
        TheSum.lo = A.lo + B.lo;
          TheSum.hi = A.hi + B.hi;
         }
       }
    }

    public void add16bTo64b(int A, Unsigned64T B, Unsigned64T TheSum) {

       TheSum.hi = B.hi;
       if ((B.lo & 0x80000000L) != 0L) {
          TheSum.lo = A + B.lo;
          if ((TheSum.lo & 0x80000000L) == 0L)
             TheSum.hi++;
       } else
          TheSum.lo = A + B.lo;
    }

    private static Unsigned64T timeLast = new Unsigned64T();

    private static int clockSeq;

    static long  randM;
    static long  randIa;
    static long  randIb;
    static long  randIrand;

    /**
     * Multiplies through 16-bit halves so each partial product stays small, putting the low 32
     * bits in lo and the rest in hi.
     */
    void mult32(long u, long v, Unsigned64T TheProduct)  {
        long            uuid1;
        long            uuid2;
        long            v1;
        long            v2;
        long            temp;

        uuid1=u>>16;
        uuid2=u&0x0000ffff;
        v1=v>>16;
        v2=v&0x0000ffff;

        temp=uuid2*v2;
        TheProduct.lo=temp&0x0000ffff;
        temp=uuid1*v2 + (temp>>16);
        TheProduct.hi=(temp>>16);
        temp=uuid2*v1 + (temp&0x0000ffff);
        TheProduct.lo+=((temp&0x0000ffff)<<16);
        TheProduct.hi+=(uuid1*v1 + (temp>>16));
    }

    void getSystemTime(Unsigned64T uuidTime)
    {
        Unsigned64T utc  = new Unsigned64T();
        Unsigned64T usecs= new Unsigned64T();
        Unsigned64T osBaseTimeDiff = new Unsigned64T();

        long tp = System.currentTimeMillis();

        // Seconds times 10000000 plus milliseconds times 10000 gives the time in 100-nanosecond
        // units, and a fixed offset is then added.
        mult32(tp / 1000, 10000000, utc);
        mult32((tp % 1000)*1000, 10, usecs);
        add64bTo64b(usecs, utc, utc);
        osBaseTimeDiff.lo = 327237632L;
        osBaseTimeDiff.hi = 28450258L;
        add64bTo64b(utc, osBaseTimeDiff, uuidTime);
    }

    static int pid = new Object().hashCode();
	static Object mutex = new Object();
	
    void trueRandomInit()
    {
        Unsigned64T t = new Unsigned64T();
        randM = 0x3cb;
        randIa = 0x2b69;
        randIb = 0x19782;
        randIrand = 0x1055;

        getSystemTime(t);

        // The seed is the XOR of the time's four 16-bit chunks.
        int seed = (int)(t.lo & 0x0000ffff);
        seed ^= (int)((t.lo >> 16) & 0x0000ffff);
        seed ^= (int)(t.hi & 0x0000ffff);
        seed ^= (int)((t.hi >> 16) & 0x0000ffff);

        randIrand += (seed + pid);
    }

    static int trueRandom()
    {
        randM += 0x7;
        if ( randM >= 0x26f5 )
         randM -= 0x268f;

        randIa += 0x773;
        if ( randIa >= 0x18697 )
         randIa -= 0x15f85;

        randIb += 0x120d3;
        if ( randIb >= 0x36dd9 )
         randIb -= 0x177e9;

        randIrand = randIrand*randM + randIa + randIb;
        // The result can exceed 14 bits; uuidCreate masks the clock sequence when it builds the
        // fields.
        return (int)((randIrand >> 16)^(randIrand&RAND_MASK));
    }

    public void uuidInit()
    {
        trueRandomInit();
        getSystemTime(timeLast);
        clockSeq = trueRandom();
        // The node comes from a freshly generated identifier, so this call also advances timeLast.
        netaddress = getNetAddress();
    }

    int timeCmp(Unsigned64T time1, Unsigned64T time2)
    {
        if (time1.hi < time2.hi) {
           return -1;
        }

        if (time1.hi > time2.hi) {
           return 1;
        }

        if (time1.lo < time2.lo) {
           return -1;
        }

        if (time1.lo > time2.lo) {
           return 1;
        }

        return 0;
    }

    void newClockSeq()
    {
       // Wraps within 14 bits and skips 0. Example: 0x3fff becomes 0 and then 1.
       clockSeq = (clockSeq + 1) % (CLOCK_SEQ_LAST+1);
       if (clockSeq == 0) {
          clockSeq = 1;
       }
    }

    static int timeAdjust = 0;

    public UUIDT uuidCreate()
    {
    	synchronized(mutex)
    	{
	        UUIDT uuid;
	
	        Unsigned64T timeNow=new Unsigned64T();
	        int gotNoTime=0;
	
	        do {
	           gotNoTime = 0;
	   
	           getSystemTime(timeNow);
	           
	           switch (timeCmp(timeNow, timeLast)) {
	            case -1:
	
	               newClockSeq();
	               timeAdjust = 0;
	               
	               break;
	
	            case 1:
	               timeAdjust = 0;
	               break;
	
	            case 0:
	               // Within one tick, up to 10000 IDs are told apart by adding timeAdjust. Past
	               // that limit the loop spins until the clock moves.
	               if (timeAdjust == 9999)
	                  gotNoTime = 1;
	               else
	                  timeAdjust++;
	               break;
	            }
	        } while (gotNoTime != 0);
	
	        // The raw clock is saved before the adjustment, so the next call compares against the
	        // real reading.
	        timeLast.lo = timeNow.lo;
	        timeLast.hi = timeNow.hi;
	
	        if (timeAdjust != 0) {
	           add16bTo64b(timeAdjust, timeNow, timeNow);
	        }
	
	        uuid = new UUIDT();
	        uuid.timeLow = timeNow.lo;
	        uuid.timeMid = (int)(timeNow.hi & 0x0000ffff);
	        // Takes bits 16 to 27 of hi and sets bit 12, so the first hex digit of this group is
	        // 1.
	        uuid.timeHiAndVersion = (int)((timeNow.hi & 0x0fff0000) >> 16);
	        uuid.timeHiAndVersion |= 0x1000;
	
	        uuid.clockSeqLow = (char) (clockSeq & 0xff);
	        // Keeps clock sequence bits 8 to 13 and sets bit 7 of the byte.
	        uuid.clockSeqHiAndReserved = (char) ((clockSeq & 0x3f00) >> 8);
	        uuid.clockSeqHiAndReserved |= 0x80;
	
	        uuid.node = netaddress;
	
	        return uuid;
    	}
    }
    
    public String uuidgen()
    {
        // The generated hex is already lowercase, so toLowerCase only changes a node string set
        // through setNetAddress.
        return uuidCreate().toString().toLowerCase();
    }
    
    public String getNetAddress()
    {
    	return uuidCreate().getNetAddress();
    }
    

}
