/*
 * Loads every .svg resource from the classpath folders svgs and svgs_line once, when the class is
 * initialised, and exposes them as two immutable maps. Within each folder the files are sorted by
 * filename and numbered svg1, svg2, and so on. Each file's lines are joined into a single string.
 * The getters only return the maps built in the static block.
 */
package kd.bos.nocode.restapi.service.util;

import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class SvgUtil {
    private static ImmutableMap<String, String> MAP_SVG;
    private static ImmutableMap<String, String> MAP_SVG_LINE;
    private static final Log logger = LogFactory.getLog(SvgUtil.class);

    static {

        Map<String, String> temp = new LinkedHashMap<>();
        Map<String, String> temp_line = new LinkedHashMap<>();
        try {
            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // Files are sorted by plain string order, so 10.svg comes before 2.svg and receives
            // the lower key.
            Resource[] resources = resolver.getResources("svgs/*");
            List<Resource> svgs = Arrays.stream(resources).sorted(Comparator.comparing(Resource::getFilename)).collect(Collectors.toList());
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for (Resource resource : svgs) {
                // Clearing the builder per file matters because its length decides whether a
                // separator is added; without it, icons would run together.
                sb.setLength(0);
                String filename = resource.getFilename();
                // Non-.svg files are skipped before the counter increments, so keys have no gaps.
                // For example, a.svg, b.txt, c.svg give svg1=a and svg2=c.
                if (!filename.endsWith(".svg")) {
                    continue;
                }
                // Each file is reopened through the class loader under the same folder name. Any
                // exception ends loading for both folders at that point.
                try (InputStream stream = SvgUtil.class.getClassLoader().getResourceAsStream("svgs/" + filename);
                     InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                     BufferedReader buffered = new BufferedReader(reader);) {
                    String line;
                    while ((line = buffered.readLine()) != null) {
                        // Lines are joined by a space, so each icon is stored as one line and a
                        // line break between two tokens still separates them.
                        sb.append(sb.length() > 0 ? " " : "").append(line);
                    }
                    temp.put("svg" + (++i), sb.toString());
                }
            }


            // The line icons are numbered from svg1 again, so both maps use the same key names for
            // different files.
            resources = resolver.getResources("svgs_line/*");
            svgs = Arrays.stream(resources).sorted(Comparator.comparing(Resource::getFilename)).collect(Collectors.toList());
            i = 0;
            sb = new StringBuilder();
            for (Resource resource : svgs) {
                sb.setLength(0);
                String filename = resource.getFilename();
                if (!filename.endsWith(".svg")) {
                    continue;
                }
                try (InputStream stream = SvgUtil.class.getClassLoader().getResourceAsStream("svgs_line/" + filename);
                     InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                     BufferedReader buffered = new BufferedReader(reader);) {
                    String line;
                    while ((line = buffered.readLine()) != null) {
                        sb.append(sb.length() > 0 ? " " : "").append(line);
                    }
                    temp_line.put("svg" + (++i), sb.toString());
                }
            }

        } catch (Exception e) {
            logger.error(e);
        }
        // The copies are taken after the catch, so both maps exist even after a failure and hold
        // whatever loaded before it.
        MAP_SVG = ImmutableMap.copyOf(temp);
        MAP_SVG_LINE = ImmutableMap.copyOf(temp_line);
    }


    public static ImmutableMap<String, String> getSvgMap() {
        return MAP_SVG;
    }

    public static ImmutableMap<String, String> getLineSvgMap() {
        return MAP_SVG_LINE;
    }
}
