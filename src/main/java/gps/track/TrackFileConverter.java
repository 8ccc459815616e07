/*
 * Turns a folder tree of .ltt GPS files, plus optional anchors, into one vector file under the
 * image cache. collectLttFiles gathers the files and readTracks turns each into waypoint labels
 * and line pieces. convertTracks filters these by mode and label text and adds them to a
 * GpsVectorFile over their combined bounds. It then writes that file, optionally appends an author
 * block, and ends with a CRC. Progress runs 0–50 while reading files, 50–80 for anchors and 80–90
 * while adding features, reaching 100 once the CRC is written; convertTracksAsync runs all of this
 * in a ProgressPage task.
 */
package gps.track;

import app.GameEngine;

import app.GeoPoint;

import app.anchor.Anchor;
import app.anchor.AnchorManager;

import app.editor.GpsFile;
import app.editor.TimedEntry;

import app.json.JsonItem;

import app.layers.ProgressPage;

import app.map4.Track;

import app.tasks.TaskBase;

import app.util.IntPoint;
import app.util.TrackPoint;

import app.waypoint.Waypoint;

import geo.Crc32;

import geo.feature.ContourFeature;
import geo.feature.Feature;
import geo.feature.NamedPointFeature;
import geo.feature.StyledLabelFeature;

import geometry.Rect2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * 基于路径点，创建矢量化轨迹文件
 */
public class TrackFileConverter {
	
	/**
	 * Scaled distance between consecutive points above which readTracks ends a line and starts a
	 * new one at the far point, leaving the gap undrawn. It is static and mutable, so a change
	 * applies to every later conversion.
	 */
	public static int splitDistance = 100;
    /**
     * Reads every .ltt file under pathName in the cache's tracks folder and writes
     * tileName/name.fts. Writing failures are also caught and printed, not rethrown, so the caller
     * is not told when the output is missing or incomplete.
     */
    static void convertTracks(final ProgressPage pg, String pathName, String tileName, boolean useAnchor,
                              String name, int mode, String exProp, String dropProp, boolean isAuthor, int level) {
        int index=0;
        // Bit 0 of mode keeps ContourFeature lines and bit 1 keeps labels; for example, mode 3
        // keeps both and mode 1 only lines.
        boolean includeContour = (mode&0x01) !=0;
        boolean includeLabel = (mode&0x02) !=0;


        String[] expectProp = null;
        String[] dropProps = null;
        // Blank or null lists stay null and disable that filter. Items are split on commas without
        // trimming, so "a, b" yields " b".
        if(exProp!=null&& !exProp.trim().equals("")){
            expectProp =  exProp.split(",");
        }
        if(dropProp!=null&& !dropProp.trim().equals("")){
            dropProps =  dropProp.split(",");
        }

        File fs = new File(GameEngine.getImageCacheDir() + "/tracks/" +pathName+ "/");
        Vector<File> fileToRead = new Vector<File>();
        TrackFileConverter.collectLttFiles(fileToRead,fs);
        int total = fileToRead.size();
        String absPath = GameEngine.getImageCacheDir() + "/" +tileName+"/"+name+ ".fts";
        File file = new File(GameEngine.getImageCacheDir() + "/" +tileName+"/");
        if(!file.exists()){
            file.mkdirs();
        }
        GameEngine.logWarning(absPath+"----------------------");

        Rect2 fileBound = null;

        Vector<Feature> vectors;
        try{
            GeoPoint last = new GeoPoint(0,0,(byte) 1);
            vectors = new Vector<Feature>();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        // a failure while collecting features is only logged; the file is still written
        try{
            Iterator<File> files = fileToRead.iterator();
            while(files.hasNext()){
                File cur = files.next();
                // Each file is read whole by readTracks and closed before its features are
                // filtered; a null or empty result is only logged.
                FileInputStream fis = new FileInputStream(cur);
                BufferedInputStream bis = new BufferedInputStream(fis);
                DataInputStream dis = new DataInputStream(bis);
                Vector<Feature> tracks =TrackFileConverter.readTracks(dis);

                dis.close();
                bis.close();
                fis.close();
                if(tracks!=null&&tracks.size()>0) {
                    for (int i = 0; i < tracks.size(); i++) {
                        if ((tracks.elementAt(i) instanceof ContourFeature) && includeContour) {
                            vectors.add((ContourFeature) tracks.elementAt(i));
                        }else if ((tracks.elementAt(i) instanceof StyledLabelFeature) && includeLabel) {
                            StyledLabelFeature nfeature =(StyledLabelFeature) tracks.elementAt(i);

                            boolean drop = false;
                            boolean keep = false;
                            if(dropProps!=null){
                                for(String dp:dropProps){
                                    if(nfeature.label.contains(dp)){
                                        drop = true;
                                        break;
                                    }
                                }
                            }
                            if(!drop&&null!=expectProp){
                                for(String dp:expectProp){
                                    if(nfeature.label.contains(dp)){
                                        keep = true;
                                        break;
                                    }
                                }
                            }

                            if(drop&&keep){
                                vectors.add((StyledLabelFeature) tracks.elementAt(i));
                            }else if(!keep){
                                vectors.add((StyledLabelFeature) tracks.elementAt(i));
                            }

                        }
                    }

                }else{
                    GameEngine.logWarning(index + " "+cur.getName()+" "+cur.length());
                }
                index++;
                // total is at least 1 inside this loop; with 4 files, progress goes 12, 25, 37,
                // 50.
                int prg = index*50/total;
                pg.setPercent(prg);
            }

            // Anchors join as labels only when both useAnchor and the label bit are set.
            if(useAnchor&&includeLabel) {
                AnchorManager manager = AnchorManager.getInstance();
                Vector<Anchor> anchors =manager.search(null);
                int s = anchors.size();
                Iterator<Anchor> anchorIterator = anchors.iterator();
                index=0;
                while (anchorIterator.hasNext()){

                    Anchor cur = anchorIterator.next();
                    boolean drop = false;
                    boolean keep = false;
                    if (dropProps != null) {
                        for (String dp : dropProps) {
                            if (cur.name.contains(dp)) {
                                drop = true;
                                break;
                            }
                        }
                    }
                    if (!drop && null != expectProp) {
                        for (String dp : expectProp) {
                            if (cur.name.contains(dp)) {
                                keep = true;
                                break;
                            }
                        }
                    }
                    if (drop || !keep) {
                        GeoPoint gp = cur.location;
                        GeoPoint geoPoint = gp.clone();
                        // Anchor positions get the same convertTo(2) as waypoint locations in
                        // readTracks, so anchor and waypoint labels go through the same
                        // conversion.
                        geoPoint.convertTo((byte) 2);
                        vectors.add(new StyledLabelFeature(geoPoint.x,geoPoint.y,cur.name,cur));
                    }
                    index++;
                    // With 3 anchors, progress goes 60, 70, 80.
                    int prg = 50+index*30/s;
                    pg.setPercent(prg);
                }
            }
            // Set explicitly so progress reaches 80 even when no anchors are added.
            pg.setPercent(80);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // The file's bounds are the union of every feature's bounds.
            for (Feature cur:vectors) {
                if (fileBound == null) {
                    fileBound = new Rect2();
                    fileBound.set(cur.getBounds());
                } else {
                    fileBound.union(cur.getBounds());
                }
            }
            GpsVectorFile gpsVectorFile = new GpsVectorFile(fileBound,128);
            total = vectors.size();
            Iterator<Feature> vectorIter = vectors.iterator();
            index=0;
            while (vectorIter.hasNext()){
                Feature feature = vectorIter.next();
                // The level goes to the block as pxSize level << 4; level 3 gives 48.
                gpsVectorFile.addVector(feature,level<<4);
                index++;
                // Progress runs from 80 to 90 over the features; with 5 features it reads 82, 84,
                // 86, 88, 90.
                int prg = 80+index*10/total;
                pg.setPercent(prg);
            }
            // The file is written in two passes. First come the header, block and optional author
            // data; then the file is closed, read back for the checksum, and reopened in append
            // mode for the trailer.
            FileOutputStream out = new FileOutputStream(absPath);
            DataOutputStream output = new DataOutputStream(out);
            gpsVectorFile.writeTo(output);
            // No author block while nobody is logged in (createCurrent gives null).
            if (isAuthor && TimedEntry.createCurrent() != null) {
                JsonItem jsonItem = JsonItem.createArray();
                JsonItem authItem = jsonItem.addArray("author");
                TimedEntry entry = TimedEntry.createCurrent();
                authItem.putLong("id", entry.id);
                authItem.putString("name", entry.name);
                // The author block is a length-prefixed byte array from JsonItem, placed after the
                // vector block.
                byte[] exts = jsonItem.toBytes();
                output.writeInt(exts.length);
                output.write(exts);
            }
            out.close();
            FileInputStream in = new FileInputStream(absPath);
            Crc32 crc32 = Crc32.getInstance();
            int dataLen = in.available();

            // The checksum covers the dataLen bytes read back from the closed file, which include
            // the author block when one was written.
            int crc = crc32.computeChecksum(in,dataLen);
            in.close();
            // append the "CRC4" marker and the checksum in big-endian order
            out = new FileOutputStream(absPath, true);
            out.write((int)'C');
            out.write((int)'R');
            out.write((int)'C');
            out.write((int)'4');
            // The unsigned shift leaves only the top byte, so no mask is needed; crc 0x12345678 is
            // written as 12 34 56 78.
            out.write(crc >>> 24);
            out.write((crc >>> 16) & 0xFF);
            out.write((crc >>> 8) & 0xFF);
            out.write(crc & 0xFF);
            out.close();
            pg.setPercent(100);
        }catch (Exception e){
            e.printStackTrace();
        }

        
    }

    /**
     * Walks the tree depth-first in listFiles order, appending each entry whose name ends in .ltt
     * (case-sensitively) and recursing into each directory.
     */
    public static void collectLttFiles(Vector<File> fileVector,File file){
        File[] files = file.listFiles();
        for(File cur:files){
            if(cur.getName().endsWith(".ltt")){
                fileVector.add(cur);
            }
            if(cur.isDirectory()){
                collectLttFiles(fileVector,cur);
            }
        }
    }

    /**
     * Parses one GpsFile stream: each waypoint becomes a label with colorCode 8, and each track
     * becomes line pieces. Returns null when fewer than 8 bytes are available or when any step
     * throws, and a possibly empty vector otherwise. Waypoint locations are converted in place, so
     * the parsed objects are changed.
     */
    public static Vector<Feature> readTracks(DataInputStream dis){

        Vector<Feature> features = new Vector<Feature>();
        try{
            if(dis.available()<8){
                return null;
            }
            GpsFile tgfEntry = new GpsFile(dis);

            Vector<Object> objects = tgfEntry.getItems();
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);
                if(object instanceof Waypoint){
                    Waypoint waypoint =(Waypoint)object;
                    waypoint.location.convertTo((byte) 2);
                    NamedPointFeature nameItem = new StyledLabelFeature(waypoint.location.x,waypoint.location.y,waypoint.name,waypoint);
                    nameItem.colorCode = 8;
                    features.add(nameItem);
                }else if(object instanceof Track){
                    Track track = (Track)object;
                    track.simplifyBy(5);
                    Vector<TrackPoint> subs = track.getPoints();
                    IntPoint previous = null;
                    double pointDist = 0;
                    boolean hasEle = false;
                    boolean hasTime = false;
                    boolean hasCors= false;
                    // Scans points until both an elevation and a time have been seen. A nonzero
                    // time sets both hasTime and hasCors, and the flags are passed to every piece
                    // of this track.
                    for(int j=0;j<track.count();j++){
                        TrackPoint trackPoint = track.getChild(j);
                        if(trackPoint.elevationRaw!=0){
                            hasEle=true;
                        }
                        if(trackPoint.time!=0){
                            hasTime =true;
                            hasCors=true;
                        }
                        if(hasEle&&hasTime){
                            break;
                        }
                    }
                    // Walks the points adding up scaled distances. A step longer than
                    // splitDistance ends the piece before the current point and starts the next
                    // one at it. A running total above 32 ends the piece the same way but restarts
                    // it at the previous point, so neighbouring pieces share a point. In those
                    // last two branches, reaching the last point closes the remaining piece.
                    int elementIndex = 0;
                    int segStart = 0;
                    while (elementIndex <subs.size()){
                        IntPoint current = subs.elementAt(elementIndex);
                        if(previous!=null){

                            double delt = GeoPoint.scaledDistance(previous.y,previous.x,current.y,current.x);
                            pointDist+=delt;
                            if(delt>splitDistance){
                                ContourFeature lineString = ContourFeature.fromPoints(subs,segStart,elementIndex - segStart, hasEle, hasTime,hasCors);
                                if(null!=lineString) {
                                    // Bits 8 to 15 of minLevel are replaced by the track level
                                    // (level 5 puts 0x0500 there), while rangeStart and rangeEnd
                                    // carry the track color and width.
                                    lineString.minLevel &=~(0xff00);
                                    lineString.minLevel |=(track.level<<8);
                                    lineString.rangeStart = track.color;
                                    lineString.rangeEnd = track.width;
                                    features.addElement(lineString);
                                }
                                segStart = elementIndex;
                                pointDist = 0;
                            }else if(pointDist>32){
                                ContourFeature lineString =
                                        ContourFeature.fromPoints(subs,segStart,elementIndex - segStart, hasEle, hasTime,hasCors);
                                lineString.minLevel &=~(0xff00);
                                lineString.minLevel |=(track.level<<8);
                                lineString.rangeStart = track.color;
                                lineString.rangeEnd = track.width;
                                features.addElement(lineString);
                                pointDist = delt;
                                segStart = elementIndex-1;
                                if(elementIndex==subs.size()-1){
                                    ContourFeature tail =ContourFeature.fromPoints(subs,segStart,elementIndex - segStart+1, hasEle, hasTime,hasCors);
                                    if(null!=tail){
                                        tail.minLevel &=~(0xff00);
                                        tail.minLevel |=(track.level<<8);
                                        tail.rangeStart = track.color;
                                        tail.rangeEnd = track.width;
                                        features.addElement(tail);
                                    }
                                }
                            }else{
                                if(elementIndex==subs.size()-1){
                                    ContourFeature lineString =ContourFeature.fromPoints(subs,segStart,elementIndex - segStart+1, hasEle, hasTime,hasCors);
                                    if(null!=lineString){
                                        lineString.minLevel &=~(0xff00);
                                        lineString.minLevel |=(track.level<<8);
                                        lineString.rangeStart = track.color;
                                        lineString.rangeEnd = track.width;
                                        features.addElement(lineString);
                                    }
                                }
                            }
                        }
                        elementIndex++;
                        previous = current;
                    }
                }

            }
            return features;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queues convertTracks on a ProgressPage task, whose payload is cast to the page that receives
     * progress. onCreate runs after convertTracks returns normally, even when its own catch blocks
     * swallowed a failure. An exception that escapes it is logged and skips onCreate.
     */
    public static void convertTracksAsync(String pathName, String tileName, boolean includeAnchor,
                                          String name, int mode, String exProp, String dropProp, boolean isAuthor, int level, final Runnable onCreate){
        final String fileName = name; // inside the task "name" is TaskBase's own field
        GameEngine.registerScene(new ProgressPage(new TaskBase() {
            @Override
            public void run() {
                try{
                    TrackFileConverter.convertTracks((ProgressPage)payload,
                            pathName,tileName,includeAnchor,fileName,mode,exProp,dropProp,isAuthor,level);
                    if(null!=onCreate){
                        onCreate.run();
                    }
                }catch (Exception e){
                    GameEngine.logException(e);
                }
            }
        }));
    }
}
