/*
 * Builds the clothing design stage: a paper-textured platform quad and a tailor's dummy whose
 * named body parts each get a material built from the ClothingPainter's diffuse, normal and
 * specular textures. Mode and left/right flags decide which parts are attached. The setters only
 * mark visibility stale, and the next updateLogicalState call rebuilds it. The rebuild detaches
 * every part and reattaches the chosen ones, gathering their precomputed vertical extents. It then
 * scales and lifts the dummy so the lowest shown point sits at y = 0 and shifts the whole node so
 * the shown span is centred vertically.
 */
package zenratia.client.ui.clothing;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.TangentBinormalGenerator;
import com.simsilica.lemur.GuiGlobals;

import zenratia.fabric.ClothingPainter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignArea extends Node {
 
    static Logger log = LoggerFactory.getLogger(DesignArea.class);

    public enum Mode {
        Full, Torso, Pants, Boots;
    }

    /**
     * The loaded model's root must be a Node that contains a geometry for each of the eight part
     * names used in the constructor.
     */
    private String dummyAsset = "dummies/female/tailors-dummy-female.gltf.j3o";    
    private Node dummy;
    private Mode mode = Mode.Full;
    private boolean showLeft = true;
    private boolean showRight = true;
    /**
     * Starts true so the first updateLogicalState frames the dummy for the default Full mode with
     * both sides shown.
     */
    private boolean visibilityInvalid = true; 
    private ClothingPainter painter;
    
    /**
     * Passed as the LocalLighting colour to every part material in fixPartTextures.
     */
    private ColorRGBA localLighting = new ColorRGBA(0.1f, 0.1f, 0.1f, 1f); 
 
    private Part body;
    private Part pelvis;
    private Part leftArm;
    private Part rightArm;
    private Part leftLeg;
    private Part rightLeg;
    private Part leftBoot;
    private Part rightBoot;
    /**
     * Holds every part, in the order that fixPartTextures and the hide-all loop in resetVisibility
     * walk them.
     */
    private Part[] parts;

    public DesignArea( AssetManager assets, ClothingPainter painter ) {
        super("designArea");
        
        this.painter = painter;

        float size = 4;                
        float halfSize = size * 0.5f;

        // resetVisibility reads this scale back with getLocalScale and multiplies its vertical
        // offset by it.
        setLocalScale(100);
        
        Quad quad = new Quad(size, size) {
                // Blocks collision tests against the platform quad.
                @Override
                public int collideWith( Collidable other, 
                                        Matrix4f worldMatrix, 
                                        BoundingVolume worldBound, 
                                        CollisionResults results) {
                    // Reporting zero collisions means picking against this node never hits the
                    // paper.
                    return 0;
                }
            };
        Texture papers = assets.loadTexture("Interface/old-paper-flattened.png");
        Material paperMaterial = GuiGlobals.getInstance().createMaterial(papers, true).getMaterial();
        // Alpha blending, together with the Transparent bucket below, lets the paper texture's
        // alpha show through.
        paperMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        paperMaterial.setColor("Diffuse", new ColorRGBA(0.9f, 0.9f, 0.9f, 1f));
        paperMaterial.setColor("Ambient", new ColorRGBA(0.9f, 0.9f, 0.9f, 1f));
        paperMaterial.setBoolean("UseMaterialColors", true);

        Geometry geom = new Geometry("platform.paper", quad);
        // The quad spans 0..4 in x and y, and rotating it -90 degrees about X lays it flat,
        // mapping (x, y, 0) to (x, 0, -y). jME applies scale, then rotation, then translation, and
        // move adds to the translation. With scale 1.4 it spans 0..5.6 in x and 0..-5.6 in z, and
        // the two moves total (-2.8, -0.05, 2.8). That centres it on the origin, from -2.8 to 2.8,
        // just below y = 0.
        geom.move(-halfSize, 0, halfSize);        
        geom.rotate(-FastMath.HALF_PI, 0, 0);
        geom.setMaterial(paperMaterial);
        geom.setLocalScale(1.4f);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        geom.move(-0.2f * size, -0.05f, 0.2f * size);
        attachChild(geom);
 
        dummy = (Node)assets.loadModel(dummyAsset);
        
        // Regenerate the tangents for the loaded model.
        TangentBinormalGenerator.generate(dummy);

        // The real per-mode zoom is set later by resetVisibility.
        dummy.setLocalScale(1f);   

        // Each Part finds its geometry by name and measures its vertical extent now, while every
        // part is still attached to the dummy.
        body = new Part(dummy, "Body");
        pelvis = new Part(dummy, "Pelvis");
        
        leftBoot = new Part(dummy, "LeftBoot");
        leftArm = new Part(dummy, "LeftArm");
        leftLeg = new Part(dummy, "LeftLeg");

        rightBoot = new Part(dummy, "RightBoot");
        rightArm = new Part(dummy, "RightArm");
        rightLeg = new Part(dummy, "RightLeg");
        
        parts = new Part[] {body, pelvis, leftBoot, rightBoot, leftArm, rightArm, leftLeg, rightLeg};
        
        // Must follow the parts array, which it walks.
        fixPartTextures(assets);

        attachChild(dummy);                    
    }

    /**
     * Gives every part a new LocalLighting material that samples the painter's three textures.
     * White material colours keep the textures untinted, and shininess is 512. The settings are
     * then logged and applied again to the material read back from the geometry.
     */
    protected void fixPartTextures( AssetManager assets ) {
        for( Part part : parts ) {

            // Completely replace the part material with one using
            // the local lighting material definition.
            Material newMat = new Material(assets, "MatDefs/LocalLighting.j3md");
            newMat.setTexture("DiffuseMap", painter.getDiffuseTexture());
            newMat.setTexture("NormalMap", painter.getNormalTexture());
            newMat.setTexture("SpecularMap", painter.getSpecularTexture());
            
            newMat.setBoolean("UseMaterialColors", true);
            newMat.setColor("Diffuse", ColorRGBA.White);
            newMat.setColor("Ambient", ColorRGBA.White);
            newMat.setColor("Specular", ColorRGBA.White);
            newMat.setFloat("Shininess", 512f);
            newMat.setColor("LocalLighting", localLighting);
            
            part.geom.setMaterial(newMat);

            Material mat = part.geom.getMaterial();            
            log.info("mat UseMaterialColors:" + mat.getParam("UseMaterialColors"));
            log.info("mat diffuse:" + mat.getParam("Diffuse") + 
                     "  ambient:" + mat.getParam("Ambient"));
            log.info("mat specular:" + mat.getParam("Specular") + 
                     "  shininess:" + mat.getParam("Shininess"));
 
            mat.setTexture("DiffuseMap", painter.getDiffuseTexture());
            mat.setTexture("NormalMap", painter.getNormalTexture());
            mat.setTexture("SpecularMap", painter.getSpecularTexture());

            mat.setColor("Specular", ColorRGBA.White);
            mat.setFloat("Shininess", 512f);
        }
    }

    /**
     * Only flags the change, and the parts are swapped at the next updateLogicalState; setting the
     * current mode again does nothing.
     */
    public void setMode( Mode mode ) {
        if( this.mode == mode ) {
            return;
        }
        this.mode = mode;
        visibilityInvalid = true;
    }
    
    public Mode getMode() {
        return mode;
    }
    
    /**
     * Like setMode, this only marks visibility stale when the value changes, and setShowRight does
     * the same for the right side.
     */
    public void setShowLeft( boolean f ) {
        if( showLeft == f ) {
            return;
        }
        showLeft = f;
        visibilityInvalid = true;
    }
    
    public boolean getShowLeft() {
        return showLeft;
    }
    
    public void setShowRight( boolean f ) {
        if( showRight == f ) {
            return;
        }
        showRight = f;
        visibilityInvalid = true;
    }

    public boolean getShowRight() {
        return showRight;
    }

    /**
     * Runs resetVisibility at most once per frame, however many setters ran since the last frame.
     */
    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);
        
        if( visibilityInvalid ) {
            resetVisibility();
        }
    }
    
    /**
     * Uses the same formula as Part's constructor: the local Y plus the model bound's centre Y
     * minus its half-height. getMaxY adds the half-height instead.
     */
    protected float getMinY( Geometry geom ) {
        BoundingBox bb = (BoundingBox)geom.getModelBound();
        Vector3f center = bb.getCenter();
        Vector3f pos = geom.getLocalTranslation();
        return pos.y + center.y - bb.getYExtent();
    }
    
    protected float getMaxY( Geometry geom ) {
        BoundingBox bb = (BoundingBox)geom.getModelBound();
        Vector3f center = bb.getCenter();
        Vector3f pos = geom.getLocalTranslation();
        return pos.y + center.y + bb.getYExtent();
    }
    
    /**
     * Clears the flag first, then hides everything and shows only what the mode and side flags ask
     * for. For Full, the extent runs from the pelvis bottom to the body top, widened by the boots'
     * bottoms and arms' tops for the shown sides. Torso takes only the pelvis and body, while
     * Pants and Boots use the shown pieces' own extents.
     */
    protected void resetVisibility() {
        visibilityInvalid = false;
    
        for( Part part : parts ) {
            part.setVisible(false);
        }
        
        float scale = 1;
        // Opposite infinities let the first Math.min and Math.max simply take the part's value.
        float yMin = Float.POSITIVE_INFINITY;
        float yMax = Float.NEGATIVE_INFINITY;
        
        switch( mode ) {
        case Full:
            body.setVisible(true);
            pelvis.setVisible(true);
            yMin = Math.min(pelvis.yMin, yMin);
            yMax = Math.max(body.yMax, yMax);
            
            if( showLeft ) {
                leftArm.setVisible(true);
                leftLeg.setVisible(true);
                leftBoot.setVisible(true);
                yMin = Math.min(leftBoot.yMin, yMin);
                yMax = Math.max(leftArm.yMax, yMax);
            }
            if( showRight ) {
                rightArm.setVisible(true);
                rightLeg.setVisible(true);
                rightBoot.setVisible(true);
                yMin = Math.min(rightBoot.yMin, yMin);
                yMax = Math.max(rightArm.yMax, yMax);
            }
            
            scale = 1.2f;
            break;
        case Torso: 
            body.setVisible(true);
            pelvis.setVisible(true);
            yMin = Math.min(pelvis.yMin, yMin);
            yMax = Math.max(body.yMax, yMax);
            
            if( showLeft ) {
                leftArm.setVisible(true);
            }
            if( showRight ) {
                rightArm.setVisible(true);
            }
            scale = 3;
            break;
        case Pants:
            pelvis.setVisible(true);
            yMin = Math.min(pelvis.yMin, yMin);
            yMax = Math.max(pelvis.yMax, yMax);
            
            if( showLeft ) {
                leftLeg.setVisible(true);
                yMin = Math.min(leftLeg.yMin, yMin);
                yMax = Math.max(leftLeg.yMax, yMax);
            }
            if( showRight ) {
                rightLeg.setVisible(true);
                yMin = Math.min(rightLeg.yMin, yMin);
                yMax = Math.max(rightLeg.yMax, yMax);
            }
            scale = 2;
            break;
        case Boots:
            if( showLeft ) {
                leftBoot.setVisible(true);
                yMin = Math.min(leftBoot.yMin, yMin);
                yMax = Math.max(leftBoot.yMax, yMax);
            }
            if( showRight ) {
                rightBoot.setVisible(true);
                yMin = Math.min(rightBoot.yMin, yMin);
                yMax = Math.max(rightBoot.yMax, yMax);
            }
            scale = 2.5f;
            break;
        }
        
        log.info("yMin:" + yMin + "  yMax:" + yMax);         
        // With both boots hidden nothing is shown and yMin/yMax stay at +/- infinity, so the
        // framing is left as it was.
        if( yMin > yMax ) {
            return;
        }
        // Worked example in Pants mode: with the pelvis at 0.8..1.1 and a leg at 0.05..0.9, yMin
        // is 0.05 and yMax is 1.1. With scale 2 the dummy moves down 0.1, so its lowest shown
        // point sits at y = 0.
        dummy.setLocalScale(scale);
        float dummyScale = dummy.getLocalScale().x;
        dummy.setLocalTranslation(0, -yMin * dummyScale, 0);
         
        // Now adjust our position so that we are always centered vertically
        // on the platform
        float offset = dummyScale * (yMax-yMin) * 0.5f;
        float ourScale = getLocalScale().x;
        setLocalTranslation(0, -offset * ourScale, 0);
    }

    /**
     * Wraps one named geometry of the dummy, keeping the node it is reattached to and its
     * model-space vertical extent, measured once.
     */
    private class Part {
        private String name;
        private Node model;
        private Geometry geom;        
        /**
         * Starts true, matching the geometry's attached state in the loaded model.
         */
        private boolean visible = true;
        private float yMin;
        private float yMax;
        
        public Part( Node model, String name ) {
            this.model = model;
            this.name = name;
            // A missing name leaves geom null, so the next line throws, and a non-Geometry child
            // fails the cast.
            this.geom = (Geometry)model.getChild(name);
            
            // Measure the vertical extent of the part in model space.
            BoundingBox bb = (BoundingBox)geom.getModelBound();
            Vector3f center = bb.getCenter();
            Vector3f pos = geom.getLocalTranslation();
            yMin = pos.y + center.y - bb.getYExtent();
            yMax = pos.y + center.y + bb.getYExtent();
        }
        
        /**
         * Hides a part by detaching it and shows it by attaching it to the dummy node, so hidden
         * parts leave the scene graph. Returns whether the state changed.
         */
        public boolean setVisible( boolean visible ) {
            if( this.visible == visible ) {
                return false;
            }
            this.visible = visible;
            if( visible ) {
                model.attachChild(geom);
            } else {
                geom.removeFromParent();
            }            
            return true;
        }
    }
}
