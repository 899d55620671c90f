/*
 * Holds three two-argument functions chosen by kind. Kinds 0 and 1 treat value as the NativeBridge
 * and forward an event name and payload string to its sendeEreignis. Any other kind treats value
 * as a list of delimiter strings and, given a text and a start index, returns the position and
 * length of the earliest delimiter match as a Pair, or null when none is found. Casts of the
 * arguments and of value throw ClassCastException when a kind gets the wrong types.
 */
package app.bridge2;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class RangeSearchFunction implements Function2 {
    public final int kind;
    /**
     * Its type depends on kind: a NativeBridge for kinds 0 and 1, a List of String for the rest.
     */
    public final Object value;

    public RangeSearchFunction(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                String name = (String) first;
                String nutzlast = (String) second;
                Intrinsics.checkNotNullParameter(name, "name");
                Intrinsics.checkNotNullParameter(nutzlast, "nutzlast");
                ((NativeBridge) this.value).sendeEreignis(name, nutzlast);
                break;
            }
            // Kind 1 behaves exactly like kind 0.
            case 1: {
                String name = (String) first;
                String daten = (String) second;
                Intrinsics.checkNotNullParameter(name, "name");
                Intrinsics.checkNotNullParameter(daten, "nutzlast");
                ((NativeBridge) this.value).sendeEreignis(name, daten);
                break;
            }
            default: {
                // Finds the earliest delimiter at or after startIndex and yields (index, delimiter length), or null.
                List delimitersList = (List) this.value;
                CharSequence text = (CharSequence) first;
                int startIndex = (Integer) second;
                Intrinsics.checkNotNullParameter(text, "$this$DelimitedRangesSequence");
                Collection delimiters = (Collection) delimitersList;
                Pair result = null;
                Pair match;
                search:
                {
                    // With exactly one delimiter the search is a plain case-sensitive indexOf from
                    // startIndex; the result still carries that delimiter so its length can be
                    // returned.
                    if (delimiters.size() == 1) {
                        Iterable iterable = (Iterable) delimiters;
                        Object single;
                        // This step extracts the one delimiter, using indexed access when the
                        // collection is a List and iteration otherwise.
                        if (iterable instanceof List) {
                            List list = (List) iterable;
                            int count = list.size();
                            if (count == 0) {
                                throw new NoSuchElementException("List is empty.");
                            }
                            if (count != 1) {
                                throw new IllegalArgumentException("List has more than one element.");
                            }
                            single = list.get(0);
                        } else {
                            Iterator iterator = iterable.iterator();
                            if (!iterator.hasNext()) {
                                throw new NoSuchElementException("Collection is empty.");
                            }
                            single = iterator.next();
                            if (iterator.hasNext()) {
                                throw new IllegalArgumentException("Collection has more than one element.");
                            }
                        }
                        String delimiter = (String) single;
                        int index = StringsKt.indexOf(text, delimiter, startIndex, false);
                        if (index >= 0) {
                            match = new Pair(Integer.valueOf(index), delimiter);
                        } else {
                            match = null;
                        }
                    } else {
                        // A negative start is treated as 0, and the range runs up to and including
                        // text.length(), so a start equal to the length is still tried once, where
                        // only an empty delimiter can match.
                        startIndex = startIndex < 0 ? 0 : startIndex;
                        IntRange range = new IntRange(startIndex, text.length());
                        // The String and CharSequence branches run the same scan; a String text
                        // uses the String overload of regionMatches.
                        boolean isString = text instanceof String;
                        int last = range.getLast();
                        if (isString) {
                            // If startIndex is past the end, for example 10 on a 5-character text,
                            // no position is tried and the result is null.
                            if (startIndex <= last) {
                                while (true) {
                                    // At each position the delimiters are tried in list order and
                                    // the first that matches there wins: with delimiters "ab" then
                                    // "abc" on text "xabcd" the result is (1, 2), while listing
                                    // "abc" first gives (1, 3).
                                    Iterator iterator = delimiters.iterator();
                                    Object found;
                                    String candidate;
                                    String other;
                                    do {
                                        if (!iterator.hasNext()) {
                                            found = null;
                                            break;
                                        }
                                        found = iterator.next();
                                        candidate = (String) found;
                                        other = (String) text;
                                    } while (!StringsKt.regionMatches(candidate, 0, other, startIndex, candidate.length(), false));
                                    String delimiter = (String) found;
                                    if (delimiter != null) {
                                        match = new Pair(Integer.valueOf(startIndex), delimiter);
                                        // break search leaves the labeled block with match set,
                                        // skipping the null assignments that end the loop.
                                        break search;
                                    }
                                    // The scan stops after checking the last position instead of
                                    // incrementing past it.
                                    if (startIndex == last) {
                                        break;
                                    }
                                    startIndex++;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else if (startIndex <= last) {
                            while (true) {
                                Iterator iterator = delimiters.iterator();
                                Object found;
                                String candidate;
                                do {
                                    if (!iterator.hasNext()) {
                                        found = null;
                                        break;
                                    }
                                    found = iterator.next();
                                    candidate = (String) found;
                                } while (!StringsKt.regionMatches((CharSequence) candidate, 0, text, startIndex, candidate.length(), false));
                                String delimiter = (String) found;
                                if (delimiter != null) {
                                    match = new Pair(Integer.valueOf(startIndex), delimiter);
                                    break search;
                                }
                                if (startIndex == last) {
                                    break;
                                }
                                startIndex++;
                            }
                            match = null;
                        } else {
                            match = null;
                        }
                    }
                }
                // The matched delimiter is replaced by its length. Example: delimiters "," and ";"
                // on text "a;b,c" from index 0 give position 1 with ";", returned as (1, 1).
                if (match != null) {
                    Object index = match.getFirst();
                    Integer length = ((String) match.getSecond()).length();
                    result = new Pair(index, length);
                }
                return result;
            }
        }
        // Only kinds 0 and 1 reach here; they return Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
