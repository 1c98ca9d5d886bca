/*
 * Tests a Processing sketch that seats functions on a grid. Each test runs the sketch frame by
 * frame without its animation thread. It drives the sketch through mouse and key handlers and then
 * reads its public fields. Helpers turn grid cells into pixel clicks, list the saved pictures and
 * count cells by value. The tests check loaded settings, cell toggling, seeding, scoring, greedy
 * swaps, pausing and picture saving.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

public class dinner_tableTest {

	/**
	 * Each test gets a fresh sketchPath, so capture files saved by one test never appear in
	 * another test's captures() listing.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A sketch started as PApplet starts it, but without the animation thread: each handleDraw()
	 * is one frame, and the first frames run setup() until size() has made the P2D renderer.
	 */
	dinner_table start() {
		// An empty start() keeps the sketch from launching its own thread, so frames advance only
		// when a test calls handleDraw().
		dinner_table s = new dinner_table() {
			@Override
			public void start() {
			}
		};
		// This is set before init() so that pictures the sketch saves land in the temporary
		// folder.
		s.sketchPath = folder.getRoot().getAbsolutePath();
		s.init();
		// frameCount leaves zero only once setup() has run, so the loop returns a fully set-up
		// sketch.
		while (s.frameCount == 0) {
			s.handleDraw();
		}
		return s;
	}

	/** Puts the mouse in the middle of grid cell (x, y), row 0 at the bottom, and clicks. */
	void click(dinner_table s, int button, int x, int y) {
		int gridSize = s.getgridsize();
		s.mouseX = x * gridSize + gridSize / 2;
		// Rows are flipped: with ny = 10 and cell size g, row y = 0 maps to pixel (10 - 0 - 1) * g
		// + g / 2, inside the bottom row.
		s.mouseY = (s.ny - y - 1) * gridSize + gridSize / 2;
		s.mouseButton = button;
		s.mouseClicked();
	}

	/** The pictures saved so far, by name. */
	String[] captures() {
		String[] names = new File(folder.getRoot(), "capture").list();
		Arrays.sort(names);
		return names;
	}

	int[] counts(dinner_table s) {
		// Index is value plus one: restricted cells (-1) go to slot 0, empty cells (0) to slot 1,
		// and function k to slot k + 1.
		int[] counts = new int[s.nfunc + 2];
		for (int x = 0; x < s.nx; x++) {
			for (int y = 0; y < s.ny; y++) {
				counts[s.grids[x][y] + 1]++;
			}
		}
		return counts;
	}

	@Test
	public void setupReadsSettingsAndFonts() {
		dinner_table s = start();
		assertEquals(20, s.nx);
		assertEquals(10, s.ny);
		assertEquals(3, s.nfunc);
		assertArrayEquals(new int[] {0, 26, 25, 47}, Arrays.copyOf(s.N, 4));
		assertArrayEquals(new float[] {0, 60, 160, 240}, Arrays.copyOf(s.cellColor, 4), 0);
		float[][] R = {{99, 1, 1, 1}, {1, 99, 1, 1}, {1, 1, 99, 10}, {1, 1, 10, 99}};
		for (int i = 0; i < R.length; i++) {
			assertArrayEquals(R[i], s.R[i], 0);
		}
		assertNotNull(s.font);
		assertNotNull(s.sfont);
	}

	@Test
	public void leftClickAndDragToggleRestrictedCells() {
		dinner_table s = start();
		click(s, PApplet.LEFT, 2, 0);
		assertEquals(-1, s.grids[2][0]);
		click(s, PApplet.LEFT, 2, 0);
		assertEquals(0, s.grids[2][0]);
		click(s, PApplet.LEFT, 5, s.ny - 1);
		assertEquals(-1, s.grids[5][s.ny - 1]);

		int gridSize = s.getgridsize();
		s.pmouseX = s.mouseX;
		s.pmouseY = s.mouseY;
		s.mouseX += 1;
		s.mouseDragged();
		assertEquals(-1, s.grids[5][s.ny - 1]);
		s.mouseX += gridSize;
		s.mouseDragged();
		assertEquals(-1, s.grids[6][s.ny - 1]);

		// The top pixel row is the top row; below the grid nothing changes, by click or drag.
		s.mouseX = 4 * gridSize;
		s.mouseY = 0;
		s.mouseClicked();
		assertEquals(-1, s.grids[4][s.ny - 1]);
		int[] counts = counts(s);
		s.mouseY = s.height - 1;
		s.mouseClicked();
		s.mouseDragged();
		assertArrayEquals(counts, counts(s));
	}

	@Test
	public void rightClickFillsFreeCellsByPercentage() {
		dinner_table s = start();
		click(s, PApplet.LEFT, 0, 0);
		click(s, PApplet.LEFT, 0, 3);
		click(s, PApplet.LEFT, 7, 9);
		click(s, PApplet.RIGHT, 4, 4);

		assertFalse(s.seedmode);
		// After three restricted cells, 197 of the 200 cells are free. N[0] holds the restricted
		// count, and 51 + 49 + 92 = 192 cells get functions, leaving 5 empty.
		assertArrayEquals(new int[] {3, 51, 49, 92}, Arrays.copyOf(s.N, 4));
		// Free cells are expected in column-major order: first N[1] cells of function 1, then
		// function 2, then function 3, and the rest 0.
		int func = 1, filled = 0;
		for (int x = 0; x < s.nx; x++) {
			for (int y = 0; y < s.ny; y++) {
				if ((x == 0 && (y == 0 || y == 3)) || (x == 7 && y == 9)) {
					assertEquals(-1, s.grids[x][y]);
					continue;
				}
				if (func <= s.nfunc && filled == s.N[func]) {
					func++;
					filled = 0;
				}
				assertEquals("cell " + x + "," + y, func <= s.nfunc ? func : 0, s.grids[x][y]);
				filled++;
			}
		}
		assertEquals(s.score(), s.minscore, 0);
	}

	@Test
	public void scoreSumsEveryOrderedPairOfAssignedCells() {
		dinner_table s = new dinner_table();
		s.nx = 3;
		s.ny = 2;
		s.grids = new byte[][] {{1, -1, 0}, {3, 3, 0}, {0, -1, 0}, {0, 0, 0}};
		// Sized like grids because score() writes each assigned cell's own total into eva.
		s.eva = new float[4][3];
		float diagonal = (float) Math.sqrt(2) - 1;	// (0,0)-(1,1): R[1][3]=1
		// (0,0)-(1,0): distance 1 against R[1][3]=1; (1,0)-(1,1): distance 1 against R[3][3]=99
		assertEquals(2 * (0 + 98 + diagonal), s.score(), 1e-4);
		// Each cell's total sums its terms with every partner. For example, (0,0) pairs with (1,0)
		// for 0 and with (1,1) for the diagonal term.
		assertEquals(diagonal, s.eva[0][0], 1e-4);
		assertEquals(98, s.eva[1][0], 1e-4);
		assertEquals(98 + diagonal, s.eva[1][1], 1e-4);
		assertEquals(0, s.eva[2][0], 0);
	}

	@Test
	public void greedySwapsNeverRaiseTheScore() {
		dinner_table s = start();
		// A fixed seed makes the sequence of random swaps, and so the score path, repeatable.
		s.randomSeed(1);
		click(s, PApplet.LEFT, 3, 3);
		click(s, PApplet.RIGHT, 0, 0);
		int[] counts = counts(s);
		float start = s.minscore;
		for (int frame = 0; frame < 40; frame++) {
			float before = s.minscore;
			s.handleDraw();
			assertTrue(s.minscore <= before);
			assertEquals(s.score(), s.minscore, 0);
		}
		assertTrue(s.minscore < start);
		// Swaps only move values between cells, so the number of cells per value must not change.
		assertArrayEquals(counts, counts(s));

		for (int i = 0; i < 50; i++) {
			s.exchange();
			byte p = s.grids[(int) s.cp.x][(int) s.cp.y];
			byte q = s.grids[(int) s.cq.x][(int) s.cq.y];
			// Each exchange must pick two cells holding different non-negative values.
			assertTrue(p >= 0 && q >= 0 && p != q);
		}
	}

	@Test
	public void rightClickPausesAndLeftClickResumes() {
		dinner_table s = start();
		click(s, PApplet.RIGHT, 0, 0);
		s.handleDraw();
		click(s, PApplet.RIGHT, 0, 0);
		int frame = s.frameCount;
		s.handleDraw();
		// While paused, handleDraw() does not advance frameCount.
		assertEquals(frame, s.frameCount);
		click(s, PApplet.LEFT, 0, 0);
		s.handleDraw();
		assertEquals(frame + 1, s.frameCount);
	}

	@Test
	public void gSavesAPictureIntoCapture() {
		dinner_table s = start();
		click(s, PApplet.RIGHT, 0, 0);
		s.handleDraw();
		s.handleDraw();
		s.key = 'g';
		s.keyPressed();
		// The seeding frame is saved as dinner_table1.jpg, and 'g' saves the current frame.
		assertArrayEquals(new String[] {"dinner_table1.jpg", "dinner_table" + s.frameCount + ".jpg"}, captures());
	}

	@Test
	public void firstFrameAfterSeedingIsSaved() {
		dinner_table s = start();
		click(s, PApplet.RIGHT, 0, 0);
		s.handleDraw();
		assertArrayEquals(new String[] {"dinner_table1.jpg"}, captures());
		s.handleDraw();
		assertArrayEquals(new String[] {"dinner_table1.jpg"}, captures());
	}

	@Test
	public void aTurnsSavingEveryFrameOnAndOff() {
		dinner_table s = start();
		click(s, PApplet.RIGHT, 0, 0);
		s.handleDraw();
		s.key = 'a';
		s.keyPressed();
		int frame = s.frameCount;
		s.handleDraw();
		assertArrayEquals(new String[] {"dinner_table1.jpg", "dinner_table" + frame + ".jpg"}, captures());
		// key still holds 'a', so a second press turns per-frame saving off again.
		s.keyPressed();
		s.handleDraw();
		assertEquals(2, captures().length);
	}
}
