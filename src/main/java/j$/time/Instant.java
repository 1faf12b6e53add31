package j$.time;

import j$.time.format.DateTimeFormatter;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A point on the time line, stored as epoch seconds plus a nano-of-second.
 */
public final class Instant implements j$.time.temporal.Temporal, j$.time.temporal.TemporalAdjuster, Comparable, Serializable  {
    
    public static final Instant EPOCH = new Instant(0, 0);

    static {
        ofEpochSecond(-31557014167219200L, 0L);
        ofEpochSecond(31556889864403199L, 999999999L);
    }

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = -665713676816604388L;

    /**
     * ofEpochSecond keeps nanos within 0..999,999,999, but the public constructor does not check
     * this.
     */
    public final long seconds;
    public final int nanos;

    public Instant(long epochSecond, int nanos) {
        this.seconds = epochSecond;
        this.nanos = nanos;
    }

    public static Instant create(long seconds, int nanoOfSecond) {
        // The zero case returns the shared EPOCH instance. Seconds outside the supported range
        // throw DateTimeException.
        if ((seconds | (long) nanoOfSecond) == 0) {
            return EPOCH;
        }
        if (seconds < -31557014167219200L || seconds > 31556889864403199L) {
            throw new DateTimeException("Instant exceeds minimum or maximum instant");
        }
        return new Instant(seconds, nanoOfSecond);
    }

    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        // Direct deserialization is refused. The serialized form always goes through Ser from
        // writeReplace.
        throw new InvalidObjectException("Deserialization via serialization delegate");
    }

    public static Instant ofEpochSecond(long seconds, long nanoAdjustment) {
        // floorDiv and floorMod normalise the nanos. For example, (10, -1) gives 9 s and
        // 999,999,999 ns, and (0, 1,500,000,000) gives 1 s and 500,000,000 ns. An overflow in
        // seconds throws ArithmeticException.
        return create(Math.addExact(seconds, Math.floorDiv(nanoAdjustment, 1000000000L)), (int) Math.floorMod(nanoAdjustment, 1000000000L));
    }

    private Object writeReplace() {
        return new Ser((byte) 2, this);
    }

   
    /**
     * Returns a copy of this instant with the specified duration added.
     * <p>
     * This instance is immutable and unaffected by this method call.
     *
     * @param secondsToAdd  the seconds to add, positive or negative
     * @param nanosToAdd  the nanos to add, positive or negative
     * @return an {@code Instant} based on this instant with the specified seconds added
     * @throws ArithmeticException if numeric overflow occurs
     */
    public final Instant plus(long secondsToAdd, long nanosToAdd) {
        // Adding nothing returns this same instance.
        if ((secondsToAdd | nanosToAdd) == 0) {
            return this;
        }
        // Whole seconds from nanosToAdd are moved across first, so the remaining sum fits easily
        // in a long. For example, 900,000,000 plus 300,000,000 ns gives 1,200,000,000, which
        // ofEpochSecond turns into +1 s and 200,000,000 ns.
        long epochSec = Math.addExact(Math.addExact(seconds, secondsToAdd), nanosToAdd / 1000000000L);
        nanosToAdd = nanosToAdd % 1000000000L;
        long nanoAdjustment = nanos + nanosToAdd;  // safe int+NANOS_PER_SECOND
        return ofEpochSecond(epochSec, nanoAdjustment);
    }


    /**
     * Returns a copy of this {@code Instant} with the specified amount of the unit added.
     * <p>
     * Units other than {@link j$.time.temporal.ChronoUnit} are delegated to the unit itself.
     * The instance is immutable and unaffected by this method call.
     *
     * @param amount  the amount of the unit to add
     * @param unit  the unit of the amount to add
     * @return an {@code Instant} based on this instant with the addition made
     * @throws ArithmeticException if numeric overflow occurs
     */
    @Override
    public final Instant plus(long amount, j$.time.temporal.TemporalUnit unit) {
        if (unit instanceof j$.time.temporal.ChronoUnit) {
            switch ((j$.time.temporal.ChronoUnit) unit) {
                case NANOS:
                    return plus(0L, amount);
                case MICROS:
                    // Dividing before multiplying avoids overflow. For example, 2,500,001 µs
                    // splits into 2 s and 500,001,000 ns.
                    return plus(amount / 1000000L, (amount % 1000000L) * 1000L);
                case MILLIS:
                    return plus(amount / 1000L, (amount % 1000L) * 1000000L);
                case SECONDS:
                    return plus(amount, 0L);
                case MINUTES:
                    // multiplyExact throws ArithmeticException rather than wrapping.
                    return plus(Math.multiplyExact(amount, 60L), 0L);
                case HOURS:
                    return plus(Math.multiplyExact(amount, 3600L), 0L);
                case HALF_DAYS:
                    return plus(Math.multiplyExact(amount, 43200L), 0L);
                case DAYS:
                    return plus(Math.multiplyExact(amount, 86400L), 0L);
                default:
                    // Any other ChronoUnit, such as WEEKS, is unsupported.
                    throw new j$.time.temporal.UnsupportedTemporalTypeException(d.a("Unsupported unit: ", unit));
            }
        }
        return (Instant) unit.addTo(this, amount);
    }

    /**
     * Returns a copy of this {@code Instant} with the specified amount of the unit subtracted.
     * <p>
     * The subtraction is done by adding the negated amount.
     * The instance is immutable and unaffected by this method call.
     *
     * @param amount  the amount of the unit to subtract
     * @param unit  the unit of the amount to subtract
     * @return an {@code Instant} based on this instant with the subtraction made
     * @throws ArithmeticException if numeric overflow occurs
     */
    @Override
    public final j$.time.temporal.Temporal minus(long amount, j$.time.temporal.TemporalUnit unit) {
        // -Long.MIN_VALUE overflows back to itself, so the subtraction is split into adding
        // Long.MAX_VALUE and then adding 1.
        if (amount == Long.MIN_VALUE) {
            return plus(Long.MAX_VALUE, unit).plus(1L, unit);
        }
        return plus(-amount, unit);
    }

    public OffsetDateTime atOffset(ZoneOffset offset) {
        return OffsetDateTime.o(this, offset);
    }

    /**
     * Queries this instant using the specified query.
     * <p>
     * This queries this instant using the specified query strategy object.
     * <p>
     * The result will be null if the strategy returns null.
     *
     * @param query  the query to invoke, not null
     * @return the query result, may be null
     */
    @Override
    public final Object query(a0 query) {

        // The precision of an Instant is NANOS. The queries listed next answer null, and all
        // others go to query.i.
        if (query == j$.time.temporal.s.c) {
            return j$.time.temporal.ChronoUnit.NANOS;
        }

        if (query == j$.time.temporal.s.b || query == j$.time.temporal.s.a || query == j$.time.temporal.s.e || query == j$.time.temporal.s.d || query == j$.time.temporal.s.f || query == j$.time.temporal.s.g) {
            return null;
        }
        return query.i(this);
    }

    /**
     * Returns a copy of this instant with the specified field set to a new value.
     * <p>
     * If the field is a {@link j$.time.temporal.ChronoField} then the adjustment is
     * implemented here.
     * The supported fields behave as follows:
     * <ul>
     * <li>{@code NANO_OF_SECOND} -
     *  Returns an {@code Instant} with the specified nano-of-second.
     *  The epoch-second will be unchanged.
     * <li>{@code MICRO_OF_SECOND} -
     *  Returns an {@code Instant} with the nano-of-second replaced by the specified
     *  micro-of-second multiplied by 1,000. The epoch-second will be unchanged.
     * <li>{@code MILLI_OF_SECOND} -
     *  Returns an {@code Instant} with the nano-of-second replaced by the specified
     *  milli-of-second multiplied by 1,000,000. The epoch-second will be unchanged.
     * <li>{@code INSTANT_SECONDS} -
     *  Returns an {@code Instant} with the specified epoch-second.
     *  The nano-of-second will be unchanged.
     * </ul>
     * <p>
     * All other {@code ChronoField} instances will throw an {@code UnsupportedTemporalTypeException}.
     * <p>
     * If the field is not a {@code ChronoField}, then the field itself adjusts
     * this instant.
     * <p>
     * This instance is immutable and unaffected by this method call.
     *
     * @param newValue  the new value of the field in the result
     * @param field  the field to set in the result, not null
     * @return an {@code Instant} based on {@code this} with the specified field set
     */
    @Override
    public final j$.time.temporal.Temporal c(long newValue, j$.time.temporal.TemporalField field) {
        if (field instanceof j$.time.temporal.ChronoField) {
            j$.time.temporal.ChronoField chronoField = (j$.time.temporal.ChronoField) field;
            // The range check runs before the int casts below, so the multiplications stay within
            // an int.
            chronoField.checkValidValue(newValue);
            switch (chronoField) {
                case MICRO_OF_SECOND:
                    // For example, 123 µs becomes 123,000 ns. If the value is unchanged, the same
                    // instance is returned.
                    int microNanos = ((int) newValue) * 1000;
                    if (microNanos != nanos) {
                        return create(seconds, microNanos);
                    }
                    break;
                case MILLI_OF_SECOND:
                    int milliNanos = ((int) newValue) * 1000000;
                    if (milliNanos != nanos) {
                        return create(seconds, milliNanos);
                    }
                    break;
                case NANO_OF_SECOND:
                    if (newValue != nanos) {
                        return create(seconds, (int) newValue);
                    }
                    break;
                case INSTANT_SECONDS:
                    if (newValue != seconds) {
                        return create(newValue, nanos);
                    }
                    break;
                default:
                    throw new j$.time.temporal.UnsupportedTemporalTypeException(d.a("Unsupported field: ", field));
            }
            return this;
        }
        return (Instant) field.adjustInto(this, newValue);
    }

    /**
     * Compares this instant to the specified instant.
     * <p>
     * The comparison is based on the time-line position of the instants.
     *
     * @param other  the other instant to compare to, not null
     * @return the comparator value, negative if less, positive if greater
     * @throws NullPointerException if other is null
     */
    @Override
    public final int compareTo(Object other) {
        Instant instant = (Instant) other;
        int cmp = Long.compare(this.seconds, instant.seconds);
        if (cmp != 0) {
            return cmp;
        }
        // With both nanos in 0..999,999,999, their difference cannot overflow an int.
        return nanos - instant.nanos;
    }

    @Override
    public final j$.time.temporal.Temporal adjustInto(j$.time.temporal.Temporal temporal) {
        // Seconds are set before nanos. The second call then replaces only the nano part.
        return temporal.c(seconds, j$.time.temporal.ChronoField.INSTANT_SECONDS)
                .c(nanos, j$.time.temporal.ChronoField.NANO_OF_SECOND);
    }

    @Override
    public final int get(j$.time.temporal.TemporalField field) {
        if (field instanceof j$.time.temporal.ChronoField) {
            switch ((j$.time.temporal.ChronoField) field) {
                case NANO_OF_SECOND:
                    return nanos;
                case MICRO_OF_SECOND:
                    return nanos / 1000;
                case MILLI_OF_SECOND:
                    return nanos / 1000000;
                case INSTANT_SECONDS:
                    // range check of the seconds as an int value; falls through to the exception
                    j$.time.temporal.ChronoField.INSTANT_SECONDS.range.checkValidIntValue(seconds, j$.time.temporal.ChronoField.INSTANT_SECONDS);
                    break;
                default:
                    break;
            }
            throw new j$.time.temporal.UnsupportedTemporalTypeException(d.a("Unsupported field: ", field));
        }
        return j$.time.temporal.Temporal.super.range(field).checkValidIntValue(field.getFrom(this), field);
    }

    @Override
    public final boolean isSupported(j$.time.temporal.TemporalField field) {
        if (field instanceof j$.time.temporal.ChronoField) {
            return field == j$.time.temporal.ChronoField.INSTANT_SECONDS || field == j$.time.temporal.ChronoField.NANO_OF_SECOND
                    || field == j$.time.temporal.ChronoField.MICRO_OF_SECOND || field == j$.time.temporal.ChronoField.MILLI_OF_SECOND;
        }
        // A null field is reported as unsupported.
        return field != null && field.isSupportedBy(this);
    }

    @Override
    public final long getLong(j$.time.temporal.TemporalField field) {
        if (field instanceof j$.time.temporal.ChronoField) {
            switch ((j$.time.temporal.ChronoField) field) {
                case MICRO_OF_SECOND:
                    return nanos / 1000;
                case MILLI_OF_SECOND:
                    return nanos / 1000000;
                case NANO_OF_SECOND:
                    return nanos;
                case INSTANT_SECONDS:
                    return seconds;
                default:
                    throw new j$.time.temporal.UnsupportedTemporalTypeException(d.a("Unsupported field: ", field));
            }
        }
        return field.getFrom(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Instant) {
            Instant instant = (Instant) obj;
            if (seconds == instant.seconds && nanos == instant.nanos) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final j$.time.temporal.Temporal i(i adjuster) {
        return (Instant) adjuster.e(this);
    }

    public long toEpochMilli() {
        if (seconds < 0L && nanos > 0) {
            // negative seconds with a nano part: borrow one second
            return Math.addExact(Math.multiplyExact(seconds + 1L, 1000L), nanos / 1000000 - 1000);
        }
        return Math.addExact(Math.multiplyExact(seconds, 1000L), nanos / 1000000);
    }

    @Override
    public final String toString() {
        return DateTimeFormatter.f.format(this);
    }

    @Override
    public final int hashCode() {
        // Folds both halves of the seconds value into the hash together with the nanos.
        return nanos * 51 + ((int) ((seconds >>> 32) ^ seconds));
    }
}
