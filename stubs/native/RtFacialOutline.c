/*
 * Stand-in for libRtFacialOutline, the native face outline library that RtFaceTracker loads (not in the
 * repository). It finds a face as the one solid region of skin-toned pixels in a BGR frame.
 */
#include <math.h>

/*
 * Looks at every step-th pixel of each step-th row. A pixel is skin-toned when its chroma lies in the usual skin
 * range (Cb 77..127, Cr 133..173). The box is the skin pixels' mean plus and minus twice their spread, which fits
 * a filled oval; it counts as a face when both sides reach min_size and skin fills at least half of it.
 * Writes left, top, right, bottom into box and answers 1 for a face, 0 for none.
 */
int rt_skin_box(const unsigned char *bgr, int width, int height, int step, int min_size, int box[4])
{
    double count = 0, sum_x = 0, sum_y = 0, sum_xx = 0, sum_yy = 0;
    for (int y = 0; y < height; y += step) {
        for (int x = 0; x < width; x += step) {
            const unsigned char *pixel = bgr + 3 * ((long) y * width + x);
            double blue = pixel[0], green = pixel[1], red = pixel[2];
            double cb = 128 - 0.168736 * red - 0.331264 * green + 0.5 * blue;
            double cr = 128 + 0.5 * red - 0.418688 * green - 0.081312 * blue;
            if (cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173) {
                count++;
                sum_x += x;
                sum_y += y;
                sum_xx += (double) x * x;
                sum_yy += (double) y * y;
            }
        }
    }
    if (count == 0) return 0;
    double mean_x = sum_x / count, mean_y = sum_y / count;
    double half_width = 2 * sqrt(fmax(0, sum_xx / count - mean_x * mean_x));
    double half_height = 2 * sqrt(fmax(0, sum_yy / count - mean_y * mean_y));
    box[0] = (int) fmax(0, mean_x - half_width);
    box[1] = (int) fmax(0, mean_y - half_height);
    box[2] = (int) fmin(width, mean_x + half_width);
    box[3] = (int) fmin(height, mean_y + half_height);
    double area = (double) (box[2] - box[0]) * (box[3] - box[1]);
    return box[2] - box[0] >= min_size && box[3] - box[1] >= min_size && count * step * step >= area / 2;
}
