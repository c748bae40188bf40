// Part of the Baidu Map SDK stand-ins (no Baidu class): the made-up places in places.txt (one a
// line: name|address|city|latitude|longitude|category), used by the PoiSearch stand-in and by the
// location stand-in to name the city and address of a fix.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    private static final List<PoiInfo> INFOS = new ArrayList<PoiInfo>();
    private static final List<String> CATEGORIES = new ArrayList<String>();

    static {
        InputStream in = Places.class.getResourceAsStream("places.txt");
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] f = line.split("\\|");
                    if (f.length < 6 || line.startsWith("#")) {
                        continue;
                    }
                    PoiInfo info = new PoiInfo();
                    info.name = f[0];
                    info.address = f[1];
                    info.city = f[2];
                    info.location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                    INFOS.add(info);
                    CATEGORIES.add(f[5]);
                }
            } catch (IOException e) {
                INFOS.clear();
                CATEGORIES.clear();
            }
        }
    }

    /** The listed place nearest to the point, if it lies within maxMetres; else null. */
    public static PoiInfo nearest(LatLng point, double maxMetres) {
        List<PoiInfo> found = search(point, maxMetres, "");
        return found.isEmpty() ? null : found.get(0);
    }

    /** Places within radius metres whose name or category contains the keyword, nearest first. */
    static List<PoiInfo> search(final LatLng centre, double radius, String keyword) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        if (centre == null) {
            return found;
        }
        String key = keyword == null ? "" : keyword;
        for (int i = 0; i < INFOS.size(); i++) {
            PoiInfo info = INFOS.get(i);
            if ((info.name.contains(key) || CATEGORIES.get(i).contains(key))
                    && DistanceUtil.getDistance(centre, info.location) <= radius) {
                found.add(info);
            }
        }
        Collections.sort(found, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(DistanceUtil.getDistance(centre, a.location),
                        DistanceUtil.getDistance(centre, b.location));
            }
        });
        return found;
    }
}
