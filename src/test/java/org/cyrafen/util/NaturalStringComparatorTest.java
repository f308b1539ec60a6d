package org.cyrafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Sort by name (gallery): numbers by value, case ignored, still a total order. */
class NaturalStringComparatorTest {

    @Test
    void numbersSortByValueAndTiesStayOrdered() {
        List<String> names = new ArrayList<>(List.of("IMG10.jpg", "img2.jpg", "IMG2.jpg", "a01", "a1", "IMG1.jpg"));
        names.sort(NaturalStringComparator.comparator());
        assertEquals(List.of("a01", "a1", "IMG1.jpg", "IMG2.jpg", "img2.jpg", "IMG10.jpg"), names);
    }
}
