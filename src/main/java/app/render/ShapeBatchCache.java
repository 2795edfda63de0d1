/*
 * Lazily builds and caches one point batch and one line batch from a Drawing's active shapes.
 * getBatch maps the shape type to a slot and then walks the drawing twice. The counting pass sums
 * vertices and indices; the filling pass reserves a persistent batch of that size and has each
 * shape write into it under its group's matrix. Each slot's state starts at -1, meaning not built,
 * and then holds the counted index total, so a count of 0 prevents later rebuilds. destroy frees
 * both batches and sets both states back to -1.
 */
package app.render;

import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.IShape;
import com.ixledex.drawing.ShapeGroup;
import com.ixledex.drawing.ShapeType;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.Batch;

public final class ShapeBatchCache implements IDestroyable {
    /**
     * Null until getBatch has built them.
     */
    public Batch pointBatch;
    public Batch lineBatch;
    private int vertexCount;
    private int indexCount;
    /**
     * Set only during the filling pass, so the counting pass applies no matrices.
     */
    private MatrixStack matrixStack;
    private final MatrixStack fillMatrixStack = new MatrixStack();
    /**
     * Single-element arrays let getBatch update whichever slot it selected through one reference.
     */
    private int[] pointState = {-1};
    private int[] lineState = {-1};
    /**
     * Cached map from a ShapeType ordinal to a slot: 1 for points, 2 for lines, 0 for anything
     * else.
     */
    private static int[] typeOrdinalMap;

    // pass 0 counts vertices and indices, pass 1 fills the batch
    private void visitShapes(Drawing drawing, Batch batch, int pass, ShapeType type) {
        for (ShapeGroup shapeGroup : drawing.getGroups()) {
            if (!shapeGroup.isActive()) continue;
            Mat4x4 mat4x4 = shapeGroup.getMatrix();
            Transform transform = shapeGroup.getTransform();
            // A group's matrix is applied only when the group has both a matrix and a transform
            // and a stack is set.
            boolean hasMatrix = this.matrixStack != null && mat4x4 != null && transform != null;
            if (hasMatrix) {
                this.matrixStack.push();
                this.matrixStack.multiply3x4(mat4x4);
            }
            for (IShape iShape : shapeGroup.getShapes()) {
                if (!iShape.isActive() || iShape.getType() != type) continue;
                switch (pass) {
                    case 0: {
                        this.indexCount += iShape.getNumIndices();
                        this.vertexCount += iShape.getNumVertices();
                        break;
                    }
                    case 1: {
                        // Shapes outside any transformed group get null rather than a matrix.
                        iShape.fill(batch, this.matrixStack.depth() == 0 ? null : this.matrixStack.peek());
                    }
                }
            }
            if (hasMatrix) {
                this.matrixStack.pop();
            }
        }
    }

    public final Object getBatch(Drawing drawing, ShapeType type) {
        int[] state;
        Batch batch;
        switch (ShapeBatchCache.buildTypeMap()[type.ordinal()]) {
            case 1: {
                batch = this.pointBatch;
                state = this.pointState;
                break;
            }
            case 2: {
                batch = this.lineBatch;
                state = this.lineState;
                break;
            }
            default: {
                return null;
            }
        }
        // A slot is rebuilt only when it has no batch and its last count was not 0.
        if (batch == null && state[0] != 0) {
            this.indexCount = 0;
            this.vertexCount = 0;
            this.visitShapes(drawing, batch, 0, type);
            state[0] = this.indexCount;
            // A batch is created only when both counts are non-zero; otherwise the method returns
            // null.
            if (this.indexCount > 0 && this.vertexCount > 0) {
                batch = Batch.newPersistent();
                batch.reserve(this.vertexCount, this.indexCount, type.polygonType);
                batch.alloc(false, false, true);
                // The fill stack is installed only for pass 1 and removed afterwards, which keeps
                // later counting passes matrix-free.
                this.matrixStack = this.fillMatrixStack;
                this.visitShapes(drawing, batch, 1, type);
                this.matrixStack = null;
                batch.rewind();
                // The state array's identity tells which field receives the new batch.
                if (state == this.pointState) {
                    this.pointBatch = batch;
                } else {
                    this.lineBatch = batch;
                }
            }
        }
        return batch;
    }

    @Override
    public final void destroy(IGL gl) {
        if (this.pointBatch != null) {
            this.pointBatch.destroy(gl);
            this.pointBatch = null;
        }
        if (this.lineBatch != null) {
            this.lineBatch.destroy(gl);
            this.lineBatch = null;
        }
        this.pointState[0] = -1;
        this.lineState[0] = -1;
    }

    private static int[] buildTypeMap() {
        int[] typeMap = typeOrdinalMap;
        if (typeMap != null) {
            return typeMap;
        }
        // A type missing from ShapeType at run time raises NoSuchFieldError, which is caught, so
        // its entry stays 0.
        typeMap = new int[ShapeType.values().length];
        try {
            typeMap[ShapeType.Line.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored) {
        }
        try {
            typeMap[ShapeType.Point.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {
        }
        typeOrdinalMap = typeMap;
        return typeMap;
    }
}
