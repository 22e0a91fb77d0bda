/*
 * Part of the AI unit service stand-in (and of the OCR service stand-in): finds where a bitmap has
 * text by its pixels. The background is the most common colour on the border; cells of the bitmap
 * that differ from it are ink; ink cells close on a row join into a line; lines close one under the
 * other join into a block.
 */
package com.oplus.aiunit.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextRegions {
    private static final int INK_DISTANCE = 48;

    public static final class Block {
        public final Rect rect;
        public int lines = 1;
        public int lineHeight;
        public double density;

        Block(Rect rect) {
            this.rect = rect;
            this.lineHeight = rect.height();
        }
    }

    private TextRegions() {
    }

    /** The text lines, top to bottom, then left to right. */
    public static List<Rect> lines(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = background(pixels, width, height);
        int cell = Math.max(2, Math.min(width, height) / 200);
        int cols = (width + cell - 1) / cell;
        int rows = (height + cell - 1) / cell;
        boolean[] ink = new boolean[cols * rows];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (distance(pixels[y * width + x], background) > INK_DISTANCE) {
                    ink[(y / cell) * cols + x / cell] = true;
                }
            }
        }
        // letters of one line are a few cells apart: bridge gaps of up to two cells on a row
        boolean[] joined = ink.clone();
        for (int r = 0; r < rows; r++) {
            int last = -1;
            for (int c = 0; c < cols; c++) {
                if (ink[r * cols + c]) {
                    if (last >= 0 && c - last <= 3) {
                        for (int k = last + 1; k < c; k++) {
                            joined[r * cols + k] = true;
                        }
                    }
                    last = c;
                }
            }
        }
        List<Rect> lines = new ArrayList<>();
        boolean[] seen = new boolean[cols * rows];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < joined.length; start++) {
            if (!joined[start] || seen[start]) {
                continue;
            }
            int minC = cols, minR = rows, maxC = -1, maxR = -1;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int r = i / cols, c = i % cols;
                minC = Math.min(minC, c);
                maxC = Math.max(maxC, c);
                minR = Math.min(minR, r);
                maxR = Math.max(maxR, r);
                int[] next = {c > 0 ? i - 1 : -1, c < cols - 1 ? i + 1 : -1, r > 0 ? i - cols : -1, r < rows - 1 ? i + cols : -1};
                for (int n : next) {
                    if (n >= 0 && joined[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            lines.add(new Rect(minC * cell, minR * cell, Math.min(width, (maxC + 1) * cell), Math.min(height, (maxR + 1) * cell)));
        }
        lines.sort((a, b) -> a.top != b.top ? Integer.compare(a.top, b.top) : Integer.compare(a.left, b.left));
        return lines;
    }

    /** Lines joined into blocks: a line within one line height under a block, overlapping it across. */
    public static List<Block> blocks(Bitmap bitmap) {
        List<Block> blocks = new ArrayList<>();
        for (Rect line : lines(bitmap)) {
            Block into = null;
            for (Block block : blocks) {
                boolean across = line.left < block.rect.right && line.right > block.rect.left;
                if (across && line.top - block.rect.bottom <= Math.max(line.height(), block.lineHeight)) {
                    into = block;
                    break;
                }
            }
            if (into == null) {
                blocks.add(new Block(new Rect(line)));
            } else {
                into.rect.union(line);
                into.lineHeight = (into.lineHeight * into.lines + line.height()) / (into.lines + 1);
                into.lines++;
            }
        }
        int width = bitmap.getWidth();
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        int background = background(pixels, width, bitmap.getHeight());
        for (Block block : blocks) {
            long ink = 0;
            for (int y = block.rect.top; y < block.rect.bottom; y++) {
                for (int x = block.rect.left; x < block.rect.right; x++) {
                    if (distance(pixels[y * width + x], background) > INK_DISTANCE) {
                        ink++;
                    }
                }
            }
            block.density = ink / Math.max(block.rect.width() * (double) block.rect.height(), 1);
        }
        return blocks;
    }

    private static int background(int[] pixels, int width, int height) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = pixels.length > 0 ? pixels[0] : Color.WHITE;
        int bestCount = 0;
        for (int x = 0; x < width; x++) {
            for (int y : new int[]{0, height - 1}) {
                int n = counts.merge(pixels[y * width + x], 1, Integer::sum);
                if (n > bestCount) {
                    bestCount = n;
                    best = pixels[y * width + x];
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x : new int[]{0, width - 1}) {
                int n = counts.merge(pixels[y * width + x], 1, Integer::sum);
                if (n > bestCount) {
                    bestCount = n;
                    best = pixels[y * width + x];
                }
            }
        }
        return best;
    }

    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) + Math.abs(Color.alpha(a) - Color.alpha(b));
    }
}
