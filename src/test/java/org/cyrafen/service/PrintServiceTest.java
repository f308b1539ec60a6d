/*
 * Checks PrintService.layoutSlots, which places photo cells on a printable area of a given width
 * and height, and the static isLandscape choice. The slots helper fixes the other print options,
 * so only the layout, the cycle flag, the photo count and the page shape vary. The grid checks
 * cover cell count, order, bounds and overlap.
 */
package org.cyrafen.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.BorderStyle;
import org.cyrafen.util.PrintLayout;
import org.cyrafen.util.PrintOrientation;
import org.junit.jupiter.api.Test;

/** Page layout: N photos per page in a grid that fits the printable area; AUTO orientation follows the photos. */
class PrintServiceTest {

    /**
     * Built with null; only layoutSlots is called on it, and isLandscape is static.
     */
    private final PrintService service = new PrintService(null);

    @Test
    void layoutPutsItsPhotoCountOnAPage() {
        // A taller-than-wide printable area; swapping the two values gives the landscape page.
        double pw = 540, ph = 780;
        List<PrintService.PhotoSlot> nine = slots(PrintLayout.NINE_UP, false, 9, pw, ph);
        assertEquals(9, nine.size());
        for (int i = 0; i < nine.size(); i++) {
            PrintService.PhotoSlot s = nine.get(i);
            assertEquals(i, s.index());
            // The 1e-6 slack absorbs floating-point rounding when the cell sizes are added up to
            // the page edge.
            assertTrue(s.x() >= 0 && s.y() >= 0 && s.x() + s.width() <= pw + 1e-6 && s.y() + s.height() <= ph + 1e-6);
            for (int j = 0; j < i; j++) {
                PrintService.PhotoSlot o = nine.get(j);
                // Two cells are apart when one lies wholly to the left, right, above or below the
                // other, so cells that only share an edge pass.
                boolean apart = s.x() >= o.x() + o.width() || o.x() >= s.x() + s.width()
                        || s.y() >= o.y() + o.height() || o.y() >= s.y() + s.height();
                assertTrue(apart, "slots " + i + " and " + j + " overlap");
            }
        }
        // A last page with 3 of 4 photos leaves the fourth cell empty.
        assertEquals(3, slots(PrintLayout.FOUR_UP, false, 3, pw, ph).size());
        // Cycle fill repeats one photo into every cell.
        List<PrintService.PhotoSlot> cycled = slots(PrintLayout.FOUR_UP, true, 1, pw, ph);
        assertEquals(4, cycled.size());
        assertTrue(cycled.stream().allMatch(s -> s.index() == 0));
        // Two photos stack on a portrait page and sit side by side on a landscape one.
        List<PrintService.PhotoSlot> portrait = slots(PrintLayout.TWO_UP, false, 2, pw, ph);
        // Equal x means the two cells sit in one column, one above the other.
        assertEquals(portrait.get(0).x(), portrait.get(1).x());
        List<PrintService.PhotoSlot> landscape = slots(PrintLayout.TWO_UP, false, 2, ph, pw);
        assertEquals(landscape.get(0).y(), landscape.get(1).y());
    }

    @Test
    void autoOrientationGivesWidePhotosWideCells() {
        List<PhotoItem> wide = List.of(photo(4000, 3000), photo(1600, 900));
        // A single 4000x3000 photo is wider than tall, so AUTO picks a landscape page.
        assertTrue(PrintService.isLandscape(PrintOrientation.AUTO, wide.subList(0, 1), 1));
        // Two stacked cells on a portrait page are already wide.
        assertFalse(PrintService.isLandscape(PrintOrientation.AUTO, wide, 2));
        // A forced PORTRAIT stays portrait even for wide photos.
        assertFalse(PrintService.isLandscape(PrintOrientation.PORTRAIT, wide, 1));
        // A single 3000x4000 photo is taller than wide, so AUTO keeps the page portrait.
        assertFalse(PrintService.isLandscape(PrintOrientation.AUTO, List.of(photo(3000, 4000)), 1));
    }

    /**
     * Orientation is AUTO and the border is NONE; the remaining flags are false or null.
     */
    private List<PrintService.PhotoSlot> slots(PrintLayout layout, boolean cycle, int count, double w, double h) {
        PrintService.PrintOptions o = new PrintService.PrintOptions(layout, BorderStyle.NONE, false, cycle,
                PrintOrientation.AUTO, null, false);
        List<PrintService.PhotoSlot> out = new ArrayList<>();
        // Copies whatever layoutSlots yields into a list, so size and index can be checked.
        service.layoutSlots(w, h, count, o).forEach(out::add);
        return out;
    }

    /**
     * Only width and height vary; putting them in the file name gives each photo its own path.
     */
    private static PhotoItem photo(int w, int h) {
        return new PhotoItem(Path.of("/photos/p" + w + "x" + h + ".jpg"), 1, 0, 0, 0, 1, w, h,
                MediaKind.IMAGE, Path.of("/photos"), true);
    }
}
