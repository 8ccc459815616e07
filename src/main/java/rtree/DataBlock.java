/*
 * Groups the map features that fall in one rectangle with a quadtree-style index over that same
 * rectangle. add accepts a feature only if it intersects the rectangle, stores it in the feature
 * set and inserts it into the root node under a combined id. write then emits the rectangle, the
 * features and the tree, in that order, as one record.
 */
package rtree;

import java.io.DataOutputStream;

import app.GameEngine;
import geo.feature.Feature;
import geo.feature.FeatureSet;
import geometry.Rect2;

public class DataBlock
{
    /** 数据块的地理范围及其中的地图要素和空间索引**/
    FeatureSet features = null;
    int blockIndex = 0;
    Rect2 bbox = null;
    public RTreeNode tree = null;

    public DataBlock(Rect2 bbox, int treeCap) 
    {
        features = new FeatureSet();
        this.bbox = bbox;
        this.tree = RTreeNode.create(bbox, treeCap, 0); /** 创建时数据块对应根节点只有根节点一个，其深度为0 **/
    }

    public boolean add(Feature feature, int order)
    {
        if (!feature.intersects(bbox))
        {
            return false;
        }

        // The id keeps order in bits 24 and up and the value returned by addFeature in the low 24
        // bits, e.g. order 3 and value 5 give 50331653; a value of 2^24 or more would spill into
        // the order bits.
        boolean success = tree.insert(feature, (order << 24)
                | features.addFeature(feature));

        return success;
    }

    public int write(DataOutputStream data)
    {
        int len = 0;
        try
        {
            /** 数据块的地理范围信息 **/
            len += bbox.write(data);

            /** 数据块中的要素信息 **/
            int len1 = features.writeTo(data);
            GameEngine.logWarning("Features Len=" + len1 + " size="
                    + features.getFeatureCount());
            len += len1;

            /** 在数据块中构建的空间索引树信息 **/
            len1 = tree.write(data);
            GameEngine.logWarning("RTree Len " + len1);
            len += len1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }

        return len;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("---------------------------------------------------------------------------\nBlock detail:\n");

        if (bbox != null)
        {
            sb.append("BBOX:");
            sb.append(bbox.toString());
            sb.append('\n');
        }

        if (features != null)
        {
            sb.append(features.toString());
        }

        if (tree != null)
        {
            sb.append(tree.toString());
            sb.append("\n");
        }

        return sb.toString();
    }
}
