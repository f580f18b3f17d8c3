/*
 * Finds the four corners of a module grid in a b_2 image and samples the grid into a new b_2.
 * detect drives everything: it takes corner points from the sampler built in the constructor,
 * reorders them with orderCorners and alignCorners, replaces the last one via computeFourthCorner,
 * shifts all four with expandCorners, sizes the grid by counting black/white changes along lines,
 * and hands corners and size to sampleGrid. countTransitions and pointAlongLine are the shared
 * tools: nearly every decision compares transition counts between points, and every derived point
 * lies a fraction of the way along a segment.
 */
package detector;

import g3.m_2;
import g3.s_2;

import l3.b_2;
import l3.g_2;
import l3.l_2;

/**
 * <p>Locates a grid of black and white modules in an image and samples it
 * into a bit matrix.</p>
 */
public final class GridDetector {

  /**
   * Supplies the pixel tests (h) and the bounds (n, k) that isInImage and countTransitions check
   * against.
   */
  private final b_2 image;
  /**
   * Built once from the same image; detect reads its starting corner points from c().
   */
  private final m3.b_2 sampler;

  /**
   * An m_2 thrown while building the sampler propagates, so a detector never exists without one.
   */
  public GridDetector(b_2 image) throws m_2 {
    this.image = image;
    sampler = new m3.b_2(image);
  }

  /**
   * @return null if fails to compute fourth one
   */
  private s_2 computeFourthCorner(s_2[] expandedCorners) {
      final s_2 topLeft = expandedCorners[0];
      final s_2 topRight = expandedCorners[1];
      final s_2 bottomLeft = expandedCorners[2];
      final s_2 bottomRight = expandedCorners[3];
      // The helper points sit just off topLeft and bottomLeft, each a 1/(4(n+1)+1) fraction of the
      // way toward topRight, where n is a transition count; 3 transitions put the point 1/17 of
      // the way along.
      final int upperLeftLowerRight = countTransitions(topLeft, bottomRight);
      final s_2 lowerCenterRight = pointAlongLine(topLeft, topRight, (countTransitions(topRight, bottomRight) + 1) * 4);
      final s_2 rightCenterLower = pointAlongLine(bottomLeft, topRight, (upperLeftLowerRight + 1) * 4);
      final int upperCenterLowerRight = countTransitions(lowerCenterRight, bottomRight);
      final int leftCenterLowerRight = countTransitions(rightCenterLower, bottomRight);
      // Both candidates step from the current index-3 point by a fraction of a corner-to-corner
      // vector, the fraction set by transitions from a helper point to that corner; 5 transitions
      // give a step of one sixth of the vector.
      final s_2 v1 = new s_2(
          bottomRight.c() + (bottomLeft.c() - topRight.c()) / (upperCenterLowerRight + 1),
          bottomRight.d() + (bottomLeft.d() - topRight.d()) / (upperCenterLowerRight + 1));
      final s_2 v2 = new s_2(
          bottomRight.c() + (topLeft.c() - topRight.c()) / (leftCenterLowerRight + 1),
          bottomRight.d() + (topLeft.d() - topRight.d()) / (leftCenterLowerRight + 1));
      // When only one candidate lies inside the image it wins; when neither does the method
      // returns null and detect throws.
      if (!isInImage(v1)) {
          if (isInImage(v2)) {
              return v2;
          }
            return null;
        }
      if (!isInImage(v2)) {
          return v1;
        }
      // With both inside, the candidate crossed by more transitions from the two helper points is
      // kept; a tie returns v2.
      if (countTransitions(lowerCenterRight, v1) + countTransitions(rightCenterLower, v1)
              > countTransitions(lowerCenterRight, v2) + countTransitions(rightCenterLower, v2)) {
          return v1;
        } else {
            return v2;
        }

    }

  /**
   * Treats the input as the cycle c0→c1→c3→c2 and rotates it so the side with the fewest
   * transitions lies between result[1] and result[2]. The running minimum is carried in fr02 and
   * then fr12, and the strict comparisons let the earlier side win a tie. Example: side counts 10,
   * 3, 12, 11 make v1–v2 smallest, giving {c0, c1, c3, c2}.
   */
  private s_2[] orderCorners(s_2[] corners) {
      final s_2 v0 = corners[0];
      final s_2 v1 = corners[1];
      final s_2 v2 = corners[3], v3 = corners[2];
      int fr02 = countTransitions(v0, v1);
      int fr03 = countTransitions(v1, v2);
      int fr12 = countTransitions(v2, v3);
      int fr13 = countTransitions(v3, v0);
      // This default start is the answer when the v0–v1 side has the fewest transitions.
      s_2[] result = new s_2[] {v3, v0, v1, v2};
      if (fr02 > fr03) {
          result[0] = v0;
          result[1] = v1;
          result[2] = v2;
          result[3] = v3;
          fr02 = fr03;
        }
      if (fr02 > fr12) {
          result[0] = v1;
          result[1] = v2;
          result[2] = v3;
          result[3] = v0;
      } else {
          fr12 = fr02;
        }
      if (fr12 > fr13) {
          result[0] = v2;
          result[1] = v3;
          result[2] = v0;
          result[3] = v1;
        }
      return result;
    }
  
    /**
     * Either keeps the order or rotates it by one place, writing the result back into the array it
     * was given. Two probe points sit a 1/(4(n+1)+1) fraction in from each end of the v1–v2 side,
     * n being the transitions along v0–v3; n = 9 puts them 1/41 of the way in. The order is kept
     * only when the probe near v1 sees fewer transitions to v0 than the probe near v2 sees to v3;
     * a tie rotates.
     */
    private s_2[] alignCorners(s_2[] corners) {
        final s_2 v0 = corners[0];
        final s_2 v1 = corners[1];
        final s_2 v2 = corners[2], v3 = corners[3];
        final int conf13 = countTransitions(v0, v3) + 1;
        final s_2 v3c13 = pointAlongLine(v1, v2, (conf13 << 2));
        final s_2 v1c13 = pointAlongLine(v2, v1, (conf13 << 2));
        final int vc13 = countTransitions(v3c13, v0);
        final int vc02 = countTransitions(v1c13, v3);
        if (vc13 < vc02) {
            corners[0] = v0;
            corners[1] = v1;
            corners[2] = v2;
            corners[3] = v3;
          } else {
              corners[0] = v1;
              corners[1] = v2;
              corners[2] = v3;
              corners[3] = v0;
          }
            return corners;
    }
  /**
   * @param p point for check
   * @return if it is in image
   */
  private boolean isInImage(s_2 p) {
      // Accepts c() from 0 to n()−1 inclusive, but d() only above 0 up to k()−1, so a point with
      // d() = 0 counts as outside.
      return p.c() >= 0 && p.c() <= image.n() - 1 && p.d() > 0 && p.d() <= image.k() - 1;
    }
  
    /**
     * Moves a point one unit away from the centre on each axis; a coordinate equal to the centre
     * moves by +1. Example: (10, 20) with centre (15, 15) becomes (9, 21).
     */
    private static s_2 offsetPoint(s_2 point, float centerX, float centerY) {
        float x = point.c();
        float y = point.d();
        x = (x < centerX) ? x - 1 : x + 1;
        y = (y < centerY) ? y - 1 : y + 1;
        return new s_2(x, y);
    }
  
    /**
     * Passes four grid points at cell centres, then four image points, to the object from l_2.b()
     * and returns its c result. For dimensionX = 10 the grid x values are 0.5 and 9.5, the centres
     * of the first and last columns. Image points follow in the order topLeft, bottomLeft,
     * bottomRight, topRight, each paired with the grid point in the same position.
     */
    private static b_2 sampleGrid(b_2 image,
                                  s_2 topLeft,
                                  s_2 topRight,
                                  s_2 bottomRight,
                                  s_2 bottomLeft,
                                  int dimensionX,
                                  int dimensionY) {
        final l_2 transform = l_2.b();
        final float dimy1 = dimensionY - 0.5f, dimx1 = dimensionX - 0.5f;
        return transform.c(
                image, dimensionX, dimensionY,
                0.5f, 0.5f,
                dimx1, 0.5f,
                dimx1, dimy1,
                0.5f, dimy1,

                topLeft.c(),     topLeft.d(),
                bottomLeft.c(),  bottomLeft.d(),
                bottomRight.c(), bottomRight.d(),
                topRight.c(),    topRight.d());
    }
  /**
   * @param a first point
   * @param b second point
   * @param divD divisor of the segment (b - a), minus one
   * @return the point a + (b - a) / (divD + 1)
   */
  private static s_2 pointAlongLine(s_2 a, s_2 b, int divD) {
      // The numerator is a float, so this is float division; a = (0, 0), b = (41, 82), divD = 40
      // gives (1, 2).
      final float x = (b.c() - a.c()) / (divD + 1);
      final float y = (b.d() - a.d()) / (divD + 1);
      return new s_2(a.c() + x, a.d() + y);
    }
  /**
   * Returns new corners in the order topLeft, topRight, bottomLeft, bottomRight, which detect
   * reads back by index; transition counts along probe lines built as in computeFourthCorner set
   * the two step sizes.
   */
  private s_2[] expandCorners(s_2[] corners) {
      final s_2 topLeft = corners[0];
      final s_2 topRight = corners[1];
      final s_2 bottomRight = corners[3];
      final s_2 bottomLeft = corners[2];
      final int upperLeftLowerRight = countTransitions(topLeft, bottomRight) + 1;
      final s_2 lowerCenterRight = pointAlongLine(topLeft, topRight, (countTransitions(bottomLeft, bottomRight) + 1) * 4);
      final s_2 rightCenterLower = pointAlongLine(bottomLeft, topRight, upperLeftLowerRight * 4);
      final int upperCenterLower = countTransitions(lowerCenterRight, bottomRight) + 1;
      final int leftCenterLower = countTransitions(rightCenterLower, bottomRight) + 1;

      int upperLower = upperCenterLower, leftLower = leftCenterLower;

      // Make sure scanLine cover a even band number
      if ((upperLower & 0x01) == 1) {
          upperLower += 1;
        }
      if ((leftLower & 0x01) == 1) {
          leftLower += 1;
        }
      // Move each corner one pixel away from the center, then shift it along the edges
      {
          final float centerX = (topLeft.c() + topRight.c() + bottomLeft.c() + bottomRight.c()) / 4;
          final float centerY = (topLeft.d() + topRight.d() + bottomLeft.d() + bottomRight.d()) / 4;
          final s_2 e1 = offsetPoint(topLeft, centerX, centerY);
          final s_2 e2 = offsetPoint(topRight, centerX, centerY);
          final s_2 e3 = offsetPoint(bottomLeft, centerX, centerY);
          final s_2 e4 = offsetPoint(bottomRight, centerX, centerY);
          // After the one-unit outward push, each corner moves toward its paired corner (topLeft
          // with topRight, bottomLeft with bottomRight) by 1/(4·leftLower+1) of that segment, then
          // toward the diagonally opposite corner by 1/(4·upperLower+1); both steps point inward.
          return new s_2[]{
              pointAlongLine(pointAlongLine(e1, e2, leftLower * 4), e4, upperLower * 4),
              pointAlongLine(pointAlongLine(e2, e1, leftLower * 4), e3, upperLower * 4),
              pointAlongLine(pointAlongLine(e3, e4, leftLower * 4), e2, upperLower * 4),
              pointAlongLine(pointAlongLine(e4, e3, leftLower * 4), e1, upperLower * 4)
          };
        }

    }
  /**
   * @param a first point
   * @param b second point
   * @return number of black/white transitions on the line from a to b
   */
  private int countTransitions(s_2 a, s_2 b) {
      // Walks a Bresenham line from a to b, truncating coordinates to int, and counts colour
      // changes between successive pixels, starting from the colour at a.
      int fromX = (int) a.c();
      int fromY = (int) a.d();
      // Only the end's second coordinate is clamped, to at most k()−1; the start and the end's
      // first coordinate are used as given.
      final int yl = image.k() - 1;
      int toY = Math.min(yl, (int) b.d());
      int toX = (int) b.c();
      // Steep lines swap axes so the loop always steps along the longer axis; the h calls swap
      // them back.
      final boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
      if (steep) {
          // Transpose the edge
          int temp = fromX;
          fromX = fromY;
          fromY = temp;
          temp = toX;
          toX = toY;
          toY = temp;
        }
      final int dx = Math.abs(toX - fromX);
      final int dy = Math.abs(toY - fromY);
      // Starting the error at −dx/2 makes the minor coordinate step near the middle of each run.
      int error = -dx / 2;
      final int ystep = fromY < toY ? 1 : -1;
      final int xstep = fromX < toX ? 1 : -1;
      boolean inBlack = image.h(steep ? fromY : fromX, steep ? fromX : fromY);
      int transX = 0;
      // The end pixel itself is never sampled, and a zero-length line returns 0. Example: pixels
      // black, white, white, black before b give 2.
      for (int x = fromX; x != toX; x += xstep) {
          boolean black = image.h(steep ? fromY : x, steep ? x : fromY);
          if (black != inBlack) {
              transX++;
              inBlack = black;
            }
          error += dy;
          if (error > 0) {
              // Once the minor coordinate has reached its end the walk stops early rather than
              // overshoot it.
              if (fromY == toY) {
                  break;
                }
              fromY += ystep;
              error -= dx;
            }
        }
      return transX;
    }

  public g_2 detect() throws m_2 {
      // orderCorners returns a new array; alignCorners rotates it in place, and
      // computeFourthCorner then overwrites slot 3.
      final s_2[] expandedCorners = alignCorners(orderCorners(sampler.c()));
      expandedCorners[3] = computeFourthCorner(expandedCorners);
      if (expandedCorners[3] == null) {
          throw m_2.a();
        }
      final s_2[] v4 = expandCorners(expandedCorners);
      final s_2 topLeft = v4[0];
      final s_2 topRight = v4[1];
      final s_2 bottomRight = v4[3];
      final s_2 bottomLeft = v4[2];
      // Each size is one more than the transitions counted, along topLeft→bottomRight and along
      // bottomLeft→bottomRight.
      final int dimensionTop = countTransitions(topLeft, bottomRight) + 1;
      final int dimensionRight = countTransitions(bottomLeft, bottomRight) + 1;
      // Make sure dimension is a even number
      int dimX = dimensionTop;
      int dimY = dimensionRight;
      if ((dimX & 0x01) == 1) {
          dimX += 1;
        }
      if ((dimY & 0x01) == 1) {
          dimY += 1;
        }
      // Adjust to a closer to square as possible
      if (4 * dimX < 6 * dimY && 4 * dimY < 6 * dimX) {
          dimX = Math.max(dimX, dimY);
          dimY = dimX;
        }
      b_2 bits = sampleGrid(image, topLeft, topRight, bottomLeft, bottomRight, dimX, dimY);

      // Returns the sampled bits with the corners in the order topLeft, topRight, bottomLeft,
      // bottomRight.
      return new g_2(bits, new s_2[]{topLeft, topRight, bottomLeft, bottomRight});
    }

}
