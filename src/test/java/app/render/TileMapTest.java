/*
 * Loads real maps from the app's assets through TileMap, then checks the sizes it derives and the
 * values collisionAt returns. The @Before step sets AppContext.context to the Robolectric
 * application first, so loadMap has a context to read the asset through.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** loadMap on the shipped map.bin (map 1: 40 x 7, map 2: 30 x 7 tiles of 48 px) and collisionAt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileMapTest {
    private final TileMap map = new TileMap();

    @Before
    public void useTheAppAssets() {
        AppContext.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loadingSetsTheSizesAndIndexZeroKeepsTheMap() {
        map.loadMap(2);
        assertTrue(map.loaded);
        assertEquals(30, map.mapCols);
        assertEquals(7, map.mapRows);
        assertEquals(48, map.tileWidth);
        // 30 columns times 48 px gives 1440 px, and 7 rows give 336 px; 30 x 7 gives the 210 cells
        // of tileData.
        assertEquals(1440, map.pixelWidth);
        assertEquals(336, map.pixelHeight);
        assertEquals(1440, map.boundsMaxX);
        assertEquals(210, map.tileData.length);
        assertEquals(45, map.tileData[2 * 30]);
        // Index 0 leaves the loaded map, its level and its sizes in place instead of clearing
        // them.
        map.loadMap(0);
        assertEquals(2, map.level);
        assertEquals(30, map.mapCols);
        assertTrue(map.loaded);
    }

    /** The movement code (layerTileAt) treats any collisionAt above 0 as blocked. */
    @Test
    public void wallAndLastCellRowBlockAndTheFloorIsOpen() {
        map.loadMap(1);
        // y 95 and 96 fall on either side of the 96 px line, and 311 and 312 fall on either side
        // of the line near the bottom; x 1919 is the last pixel column of the 1920 px map.
        assertEquals(1, map.collisionAt(1919, 95));
        assertEquals(0, map.collisionAt(100, 96));
        assertEquals(0, map.collisionAt(1919, 311));
        assertEquals(1, map.collisionAt(500, 312));
        assertEquals(1, map.collisionAt(1919, 335));
    }

    @Test
    public void outsideThePixelAreaReads255AndAMissingMapFails() {
        map.loadMap(1);
        // -1, 1920 and 336 each fall just outside the 1920 x 336 area, so the valid range runs
        // from 0 up to the width or height, but not including it.
        assertEquals(255, map.collisionAt(-1, 200));
        assertEquals(255, map.collisionAt(1920, 200));
        assertEquals(255, map.collisionAt(100, 336));
        // Index 3 is past the 3-entry offset table: the map is reset, pixel sizes are kept.
        map.loadMap(3);
        assertFalse(map.loaded);
        assertEquals(3, map.level);
        assertEquals(0, map.mapCols);
        assertNull(map.collisionBits);
        assertEquals(1920, map.pixelWidth);
    }
}
