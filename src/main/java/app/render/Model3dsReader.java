package app.render;

import com.ixledex.animation.Animation;
import com.ixledex.io.log.Log;
import com.ixledex.light.Light;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec4;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.model.reader.GeometryIndexed;
import com.ixledex.model.reader.IExtraAsset;
import com.ixledex.model.reader.KeyFramer;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Utils;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class Model3dsReader
{
    public LittleEndianReader chunkReader;
    private final ModelReaderSettings settings;
    private final boolean animated;
    private final IExtraAsset extraAsset;
    private final boolean swapPosition;

    public Model3dsReader(final ModelReaderSettings settings)
    {
        this.settings = settings;
        this.animated = settings.animated;
        this.extraAsset = settings.extraAsset;
        this.swapPosition = settings.options.isReader3dsSwapPosition();
    }

    private float readPercent(final LittleEndianReader.Ch parent) throws IOException
    {
        float ret = 0;
        final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
        switch (ck.type)
        {
            case 48 : // integer percentage
                ret = this.chunkReader.readUnsignedShort(ck) / 100f;
                break;
            case 49 : // float percentage
                ret = this.chunkReader.readFloat(ck);
                break;
            default :
                skipRemaining(ck);
                break;
        }
        advanceChunk(parent, ck);
        skipRemaining(parent);
        return ret;
    }

    private Map readMap(final LittleEndianReader.Ch parent, final Model model, final MaterialStandard mat, final Map.MapType type) throws IOException
    {
        final Map ret = new Map(type);

        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 41728 : // texture name
                {
                    final String str = this.chunkReader.readString(ck);
                    ret.setTexture(model.assets, this.settings.textureName(str));
                    break;
                }
                case 41812 :
                    ret.uTile = 1 / this.chunkReader.readFloat(ck);
                    break;
                case 41814 :
                    ret.vTile = 1 / this.chunkReader.readFloat(ck);
                    break;
                case 41816 :
                    ret.uOffset = this.chunkReader.readFloat(ck);
                    break;
                case 41818 :
                    ret.vOffset = this.chunkReader.readFloat(ck);
                    break;
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }

        if (ret.getTextureName() == null)
            return null;
        mat.getSurfaceDefault().getMapList().put(ret);
        return ret;
    }

    private final static void swapAxes(final Vec3 pos)
    {
        pos.set(pos.x, pos.z, -pos.y);
    }

    private void applyMeshTransforms(final Model model, final Mesh mesh, final HashMap<Mesh, MeshInfo> meshInfos)
    {
        final MeshInfo matInfo = meshInfos.get(mesh);
        final Mat4x4 matrix = matInfo.matrix;
        final Vec3 pivot = matInfo.pivot;

        for (final GeometryData g : mesh.getGeometries())
        {
            final VertexData vd = g.getVertices();
            if (matrix != null)
            {
                vd.positions.multiply(matrix, false);
                if (vd.normals != null)
                    vd.normals.transform(matrix, true);
            }
            if (pivot != null)
            {
                final Vec3 p = new Vec3();
                p.set(-pivot.x, -pivot.y, -pivot.z);
                vd.positions.add(p);
            }
        }

        MeshInfo.setMatrix(meshInfos, mesh, null);
        MeshInfo.setPivot(meshInfos, mesh, null);

        for (final Mesh m : mesh.getChilds())
            applyMeshTransforms(model, m, meshInfos);
    }

    private void readNamedObject(final Model model, final String name, final LittleEndianReader.Ch parent, final HashMap<Mesh, MeshInfo> meshInfos) throws IOException
    {
        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 16640 : // triangle mesh
                {
                    final Mesh mesh = new Mesh();
                    mesh.name = name;

                    LightingMode lighting = this.settings.lighting;
                    if (lighting == LightingMode.Default)
                    {
                        if (this.settings.lightingSmoothAngle > 0)
                            lighting = LightingMode.SmoothGroupAndAngle;
                        else
                            lighting = LightingMode.SmoothGroup;
                    }
                    final GeometryIndexed g = new GeometryIndexed(lighting, true, false);
                    final VertexData vd = new VertexData();

                    while (ck.position < ck.limit)
                    {
                        final LittleEndianReader.Ch ck2 = this.chunkReader.openChunk();
                        switch (ck2.type)
                        {
                            case 16656 : // vertex positions
                            {
                                final int num = this.chunkReader.readUnsignedShort(ck2);
                                final float[] v = new float[num * 3];
                                this.chunkReader.readFloats(ck2, v);
                                vd.positions = new Vec3Array(v);
                                if (!this.animated && this.swapPosition)
                                    vd.positions.swapAxis();
                                skipRemaining(ck2);
                                break;
                            }
                            case 16672 : // faces
                            {
                                final int num = this.chunkReader.readUnsignedShort(ck2);
                                final int[] f = new int[num * 3];
                                for (int face = 0; face < num; face++)
                                {
                                    for (int i = 0; i < 3; i++)
                                        f[face * 3 + i] = this.chunkReader.readUnsignedShort(ck2);
                                    this.chunkReader.readUnsignedShort(ck2);
                                }

                                long[] smoothGroups = null;
                                final HashMap<Integer, int[]> mtlsFaces = new HashMap<>();
                                while (ck2.position < ck2.limit)
                                {
                                    final LittleEndianReader.Ch ck3 = this.chunkReader.openChunk();
                                    switch (ck3.type)
                                    {
                                        case 16688 : // faces of one material
                                        {
                                            final String mtlName = this.chunkReader.readString(ck3);
                                            final int mtlIndex = Utils.getMaterialIndex(model, mtlName);
                                            final int matNum = this.chunkReader.readUnsignedShort(ck3);
                                            if (matNum > 0)
                                            {
                                                final int[] matFaces = new int[matNum];
                                                this.chunkReader.readUnsignedShorts(ck3, matFaces);
                                                mtlsFaces.put(mtlIndex, matFaces);
                                            }
                                            skipRemaining(ck3);
                                            break;
                                        }
                                        case 16720 : // smoothing groups
                                        {
                                            smoothGroups = new long[num];
                                            this.chunkReader.readInts(ck3, smoothGroups);
                                            skipRemaining(ck3);
                                            break;
                                        }
                                        default :
                                            skipRemaining(ck3);
                                            break;
                                    }
                                    advanceChunk(ck2, ck3);
                                }

                                // faces without a material go to index -1
                                int defFaces = num;
                                for (final java.util.Map.Entry<Integer, int[]> entry : mtlsFaces.entrySet())
                                    defFaces -= entry.getValue().length;
                                if (defFaces > 0)
                                {
                                    final boolean[] usedFaces = new boolean[num];
                                    for (final java.util.Map.Entry<Integer, int[]> entry : mtlsFaces.entrySet())
                                    {
                                        final int[] arr = entry.getValue();
                                        for (final int index : arr)
                                        {
                                            if (index >= 0 && index < num)
                                                usedFaces[index] = true;
                                        }
                                    }
                                    final int[] defArray = new int[defFaces];
                                    for (int i = 0, index = 0; i < num && index < defArray.length; i++)
                                    {
                                        if (!usedFaces[i])
                                            defArray[index++] = i;
                                    }
                                    mtlsFaces.put(-1, defArray);
                                }
                                g.setFaces(f, f, null, smoothGroups, mtlsFaces);
                                skipRemaining(ck2);
                                break;
                            }
                            case 16704 : // texture coordinates
                            {
                                final int num = this.chunkReader.readUnsignedShort(ck2);
                                final float[] bt = new float[num << 1];
                                this.chunkReader.readFloats(ck2, bt);
                                vd.texCoords = new Vec2Array(bt);
                                skipRemaining(ck2);
                                break;
                            }
                            case 16736 : // local matrix
                            {
                                final Mat4x4 mt = new Mat4x4();
                                for (int i = 0; i < 4; i++)
                                {
                                    mt.m[i * 4] = this.chunkReader.readFloat(ck2);
                                    mt.m[i * 4 + 1] = this.chunkReader.readFloat(ck2);
                                    mt.m[i * 4 + 2] = this.chunkReader.readFloat(ck2);
                                    mt.m[i * 4 + 3] = 0f;
                                }
                                mt.m[15] = 1;
                                mt.inverse(mt);
                                MeshInfo.setMatrix(meshInfos, mesh, mt);
                                break;
                            }
                            default :
                                skipRemaining(ck2);
                                break;
                        }
                        advanceChunk(ck, ck2);
                    }

                    final float angle = this.settings.lightingSmoothAngle;
                    if (lighting == LightingMode.SmoothAngle || lighting == LightingMode.SmoothGroupAndAngle)
                        g.setSmoothAngle(angle);

                    g.fillGeometry(mesh, vd);
                    model.getMeshes().add(mesh);
                    break;
                }
                case 17920 : // light
                {
                    if (this.extraAsset != null)
                    {
                        final Light light = new Light();
                        final Vec3 pos = new Vec3(this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck));
                        if (this.swapPosition)
                            swapAxes(pos);
                        light.setPositionOrDirection(new Vec4(pos, 1));
                        readLightSettings(ck, light);
                        try
                        {
                            this.extraAsset.onReadLight(name, light);
                        }
                        catch (final Throwable t)
                        {
                            Log.printStack(t);
                        }
                    }
                    skipRemaining(ck);
                    break;
                }
                case 18176 : // camera
                {
                    if (this.extraAsset != null)
                    {
                        final Vec3 pos = new Vec3(this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck));
                        final Vec3 target = new Vec3(this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck));
                        if (this.swapPosition)
                        {
                            swapAxes(pos);
                            swapAxes(target);
                        }
                        final float bank = this.chunkReader.readFloat(ck);
                        final float lensFov = this.chunkReader.readFloat(ck);
                        final Mat4x4 mat = new Mat4x4();
                        mat.lookAt(pos, target, this.swapPosition ? Vec3.AXIS_Y : Vec3.AXIS_Z);
                        final Quat rot = new Quat();
                        mat.getLookAtRotation(rot);
                        final Transform transform = new Transform();
                        transform.setPosition(pos);
                        transform.setRotation(rot);
                        try
                        {
                            this.extraAsset.onReadCamera(name, transform);
                        }
                        catch (final Throwable t)
                        {
                            Log.printStack(t);
                        }
                    }
                    skipRemaining(ck);
                    break;
                }
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }
    }

    private void finishMeshes(final Model model, final HashMap<Mesh, MeshInfo> meshInfos)
    {
        final Array<Mesh> meshes = model.getMeshes();
        for (final Mesh m : meshes)
            applyMeshTransforms(model, m, meshInfos);
        if (model.getNumChilds() > 0)
            throw new IllegalStateException("#844");
    }

    private void linkMeshHierarchy(final Model model, final HashMap<Integer, Mesh> meshByIndex, final HashMap<Mesh, MeshInfo> meshInfos) throws IOException
    {
        for (final java.util.Map.Entry<Mesh, MeshInfo> entry : meshInfos.entrySet())
        {
            final int parentIndex = entry.getValue().parentIndex;
            final Mesh m = entry.getKey();
            if (parentIndex != -1)
            {
                final Mesh parent = meshByIndex.get(parentIndex);
                if (parent != null && parent != m)
                {
                    Utils.removeMesh(model, m);
                    parent.addChild(m);
                }
            }
        }

        if (!this.animated)
        {
            final Array<Mesh> meshes = model.getMeshes();

            for (int i = meshes.size() - 1; i >= 0; i--)
            {
                final Mesh m = meshes.get(i);
                if (m.getNumChilds() == 0 && m.getNumGeometries() == 0)
                    meshes.remove(m);
            }
        }
    }

    private void readEditor(final Model model, final LittleEndianReader.Ch parent, final HashMap<Mesh, MeshInfo> meshInfos) throws IOException
    {
        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 16384 : // named object
                {
                    final String name = this.chunkReader.readString(ck);
                    readNamedObject(model, name, ck, meshInfos);
                    break;
                }
                case 45055 : // material
                {
                    final MaterialStandard mat = new MaterialStandard();
                    model.addMaterial(mat);
                    final SurfaceStandard surface = mat.getSurfaceDefault();
                    float specScale = 1;

                    while (ck.position < ck.limit)
                    {
                        final LittleEndianReader.Ch ck2 = this.chunkReader.openChunk();
                        switch (ck2.type)
                        {
                            case 40960 :
                            {
                                final String name = ModelReaderSettings.materialName(this.chunkReader.readString(ck2));
                                mat.setName(name);
                                break;
                            }
                            case 40976 :
                                readColor(ck2, surface.ambient);
                                break;
                            case 40992 :
                            {
                                final Color3 c = new Color3();
                                readColor(ck2, c);
                                surface.diffuse.set(c);
                                break;
                            }
                            case 41008 :
                                readColor(ck2, surface.specular);
                                break;
                            case 41024 :
                                final float shininess = (float) (100 * readPercent(ck2) * Math.log(2) / 8);
                                final float expShininess = MathFunc.exp(shininess);
                                surface.setShininess(expShininess);
                                break;
                            case 41025 :
                                specScale = readPercent(ck2);
                                break;
                            case 41040 :
                                surface.setTransparency(readPercent(ck2));
                                break;
                            case 41472 :
                                readMap(ck2, model, mat, Map.MapType.Diffuse);
                                break;
                            case 41476 :
                                readMap(ck2, model, mat, Map.MapType.Specular);
                                break;
                            case 41488 :
                                readMap(ck2, model, mat, Map.MapType.Opacity);
                                break;
                            case 41504 :
                                readMap(ck2, model, mat, Map.MapType.Reflect);
                                break;
                            case 41520 :
                            {
                                // a height map also yields a derived normal map
                                final Map bumpMap = readMap(ck2, model, mat, Map.MapType.Height);
                                if (bumpMap != null)
                                {
                                    final Map dotMap = bumpMap.clone();
                                    dotMap.type = Map.MapType.Normal;
                                    final String dotName = dotMap.getTextureName() + "#DOT3#";
                                    dotMap.setTexture(model.assets, this.settings.textureName(dotName));
                                    surface.getMapList().put(dotMap);
                                }
                                break;
                            }
                            case 41786 :
                                readMap(ck2, model, mat, Map.MapType.Diffuse2);
                                break;
                            default :
                                skipRemaining(ck2);
                                break;
                        }
                        advanceChunk(ck, ck2);
                    }
                    surface.specular.multiply(surface.specular, specScale).clamp(0, 1);
                    break;
                }
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }
    }

    private void readKeyframeNode(final Model model, final LittleEndianReader.Ch parent, final HashMap<Integer, Mesh> meshByIndex, final HashMap<Mesh, MeshInfo> meshInfos) throws IOException
    {
        final KeyFramer framer = new KeyFramer();
        int index = -1;
        Mesh mesh = null;

        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 45072 : // node name and parent
                {
                    final String name = this.chunkReader.readString(ck);
                    if (name.equals("$$$DUMMY"))
                    {
                        mesh = new Mesh();
                        mesh.name = "$$$DUMMY";
                        model.getMeshes().add(mesh);
                    }
                    else
                    {
                        mesh = Utils.getMesh(model, name, 0);
                        if (mesh == null)
                        {
                            skipRemaining(ck);
                            break;
                        }
                        final MeshInfo mi = meshInfos.get(mesh);
                        /* a mesh that already has a parent is instanced again */
                        if (mi != null && mi.parentIndex != -1)
                        {
                            final Mesh instance = new Mesh();
                            instance.name = "$$$DUMMY";
                            for (final GeometryData g : mesh.getGeometries())
                                instance.addGeometry(g.with(g.getVertices().clone()));
                            instance.setChilds(mesh.getChilds());
                            MeshInfo.setMatrix(meshInfos, instance, meshInfos.get(mesh).matrix);
                            model.getMeshes().add(instance);
                            mesh = instance;
                        }
                    }
                    MeshInfo.setPivot(meshInfos, mesh, null);
                    meshByIndex.put(index, mesh);
                    this.chunkReader.readUnsignedShort(ck);
                    this.chunkReader.readUnsignedShort(ck);
                    final int parentIndex = this.chunkReader.readUnsignedShort(ck);
                    if (parentIndex != 65535)
                    {
                        final MeshInfo p = meshInfos.get(mesh);
                        if (p != null)
                            p.parentIndex = parentIndex;
                        else
                        {
                            final MeshInfo pi = new MeshInfo();
                            pi.parentIndex = parentIndex;
                            meshInfos.put(mesh, pi);
                        }
                    }
                    break;
                }
                case 45073 : // instance name
                {
                    final String instanceName = this.chunkReader.readString(ck);
                    if (instanceName.startsWith("#"))
                    {
                        final StringTokenizer st = new StringTokenizer(instanceName, " #-,");
                        st.nextToken();
                        st.nextToken();
                        st.nextToken();
                    }
                    if (mesh != null && mesh.name.equals("$$$DUMMY"))
                        mesh.name = instanceName;
                    break;
                }
                case 45075 : // pivot
                {
                    final float x = this.chunkReader.readFloat(ck);
                    final float y = this.chunkReader.readFloat(ck);
                    final float z = this.chunkReader.readFloat(ck);
                    MeshInfo.setPivot(meshInfos, mesh, new Vec3(x, y, z));
                    break;
                }
                case 45104 : // node index
                    index = this.chunkReader.readUnsignedShort(ck);
                    if (index == 0xFFFF)
                        index = -1;
                    break;
                case 45088 :
                    readPositionKeys(ck, framer);
                    break;
                case 45089 :
                    readRotationKeys(ck, framer);
                    break;
                case 45090 :
                    readScaleKeys(ck, framer);
                    break;
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }

        if (this.animated && mesh != null)
            mesh.setTransforms(framer.buildKeyFrame());
    }

    private void skipRemaining(final LittleEndianReader.Ch ck) throws IOException
    {
        final LittleEndianReader cr = this.chunkReader;
        for (int remaining = ck.limit - ck.position, i = 0; i < remaining; i++)
            cr.readUnsignedByte(ck);
    }

    private final void readLightSettings(final LittleEndianReader.Ch parent, final Light light) throws IOException
    {
        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 16 : // color
                {
                    final Color3 clr = new Color3(this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck));
                    light.setAmbient(clr);
                    light.setDiffuse(clr);
                    light.setSpecular(clr);
                }
                    break;
                case 17936 : // spotlight
                {
                    final Vec3 dir = new Vec3(this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck), this.chunkReader.readFloat(ck));
                    if (this.swapPosition)
                        swapAxes(dir);
                    dir.subtract(new Vec3().set(light.getPositionOrDirection()));
                    light.setSpotDirection(dir);
                    final float fov1 = this.chunkReader.readFloat(ck);
                    final float fov2 = this.chunkReader.readFloat(ck);
                    light.setSpotCutoff((fov1 + fov2) / 2);
                }
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }
    }

    private void readColor(final LittleEndianReader.Ch parent, final Color3 c) throws IOException
    {
        final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
        switch (ck.type)
        {
            case 16 :
            case 19 : // float components
                c.r = this.chunkReader.readFloat(ck);
                c.g = this.chunkReader.readFloat(ck);
                c.b = this.chunkReader.readFloat(ck);
                break;
            case 17 :
            case 18 : // byte components
                c.r = this.chunkReader.readUnsignedByte(ck) / 255f;
                c.g = this.chunkReader.readUnsignedByte(ck) / 255f;
                c.b = this.chunkReader.readUnsignedByte(ck) / 255f;
                break;
            default :
                skipRemaining(ck);
                break;
        }
        advanceChunk(parent, ck);
        skipRemaining(parent);
    }

    private void readPositionKeys(final LittleEndianReader.Ch ck, final KeyFramer framer) throws IOException
    {
        // track header, ignored
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        final int num = this.chunkReader.readInt(ck);

        for (int i = 0; i < num; i++)
        {
            final int frame = this.chunkReader.readInt(ck);
            final int flags = this.chunkReader.readUnsignedShort(ck);
            // optional per-key values, ignored
            if ((flags & 1) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 2) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 4) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 8) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 16) != 0)
                this.chunkReader.readFloat(ck);
            final float x = this.chunkReader.readFloat(ck);
            final float y = this.chunkReader.readFloat(ck);
            final float z = this.chunkReader.readFloat(ck);
            final Vec3 d = new Vec3(x, y, z);

            framer.posMap.put(frame / 16f, d);
        }
    }

    private void advanceChunk(final LittleEndianReader.Ch parent, final LittleEndianReader.Ch ck) throws IOException
    {
        skipRemaining(ck);
        parent.position += ck.position;
    }

    private void readKeyframes(final Model model, final LittleEndianReader.Ch parent, final HashMap<Mesh, MeshInfo> meshInfos) throws IOException
    {
        final HashMap<Integer, Mesh> meshByIndex = new HashMap<>();

        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 45064 : // frame range
                {
                    final int start = this.chunkReader.readInt(ck);
                    final int end = this.chunkReader.readInt(ck);

                    if (end != start || end != 0)
                    {
                        if (this.animated)
                        {
                            final Animation animation = new Animation();
                            animation.name = "anim";
                            animation.start = start / 16f;
                            animation.end = end / 16f;
                            animation.loop = animation.start;
                            animation.loopDuration = 0;
                            model.addAnimation(animation);
                            model.getAnimationContext().setAnimation(animation);
                        }
                    }
                    break;
                }
                case 45058 : // object node
                    readKeyframeNode(model, ck, meshByIndex, meshInfos);
                    break;
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }

        linkMeshHierarchy(model, meshByIndex, meshInfos);

        if (this.animated)
            finishMeshes(model, meshInfos);
    }

    private void readRotationKeys(final LittleEndianReader.Ch ck, final KeyFramer framer) throws IOException
    {
        // track header, ignored
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        final int num = this.chunkReader.readInt(ck);

        Quat prevQuat = null;
        final Vec3 vec = new Vec3();

        for (int i = 0; i < num; i++)
        {
            final int frame = this.chunkReader.readInt(ck);
            final int flags = this.chunkReader.readUnsignedShort(ck);
            // optional per-key values, ignored
            if ((flags & 1) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 2) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 4) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 8) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 16) != 0)
                this.chunkReader.readFloat(ck);
            final float angle = -this.chunkReader.readFloat(ck);
            final float vx = this.chunkReader.readFloat(ck);
            final float vy = this.chunkReader.readFloat(ck);
            final float vz = this.chunkReader.readFloat(ck);
            // each key is relative to the previous one
            final Quat quat = new Quat();
            quat.setAxisAngle(vec.set(vx, vy, vz), angle);
            if (prevQuat != null)
                quat.multiply(quat, prevQuat);

            framer.rotMap.put(frame / 16f, quat);
            prevQuat = quat;
        }
    }

    private void readScaleKeys(final LittleEndianReader.Ch ck, final KeyFramer framer) throws IOException
    {
        // track header, ignored
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        this.chunkReader.readUnsignedShort(ck);
        final int num = this.chunkReader.readInt(ck);

        for (int i = 0; i < num; i++)
        {
            final int frame = this.chunkReader.readInt(ck);
            final int flags = this.chunkReader.readUnsignedShort(ck);
            // optional per-key values, ignored
            if ((flags & 1) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 2) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 4) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 8) != 0)
                this.chunkReader.readFloat(ck);
            if ((flags & 16) != 0)
                this.chunkReader.readFloat(ck);
            final float x = this.chunkReader.readFloat(ck);
            final float y = this.chunkReader.readFloat(ck);
            final float z = this.chunkReader.readFloat(ck);
            final Vec3 d = new Vec3(x, y, z);

            framer.sclMap.put(frame / 16f, d);
        }
    }

    public final void readFile(final Model model, final LittleEndianReader.Ch parent) throws IOException
    {
        final HashMap<Mesh, MeshInfo> meshInfos = new HashMap<>();

        while (parent.position < parent.limit)
        {
            final LittleEndianReader.Ch ck = this.chunkReader.openChunk();
            switch (ck.type)
            {
                case 2 : // version
                {
                    @SuppressWarnings("unused")
                    final int version = this.chunkReader.readInt(ck);
                    if (version > 3)
                    {
                    }
                    break;
                }
                case 8448 :
                    final Color3 scaling = new Color3();
                    readColor(ck, scaling);
                    break;
                case 15677 : // editor data
                    readEditor(model, ck, meshInfos);
                    break;
                case 45056 : // keyframe data
                    readKeyframes(model, ck, meshInfos);
                    break;
                default :
                    skipRemaining(ck);
                    break;
            }
            advanceChunk(parent, ck);
        }
    }

    static final class MeshInfo
    {
        Mat4x4 matrix;
        Vec3 pivot;
        int parentIndex = -1;

        static void setMatrix(final HashMap<Mesh, MeshInfo> meshInfos, final Mesh mesh, final Mat4x4 matrix)
        {
            final MeshInfo mi = meshInfos.get(mesh);
            if (mi != null)
                mi.matrix = matrix;
            else
            {
                final MeshInfo nmi = new MeshInfo();
                nmi.matrix = matrix;
                meshInfos.put(mesh, nmi);
            }
        }

        static void setPivot(final HashMap<Mesh, MeshInfo> meshInfos, final Mesh mesh, final Vec3 pivot)
        {
            final MeshInfo mi = meshInfos.get(mesh);
            if (mi != null)
                mi.pivot = pivot;
            else
            {
                final MeshInfo nmi = new MeshInfo();
                nmi.pivot = pivot;
                meshInfos.put(mesh, nmi);
            }
        }
    }
}
