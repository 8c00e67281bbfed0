/*
 * Runs a 3D block editor for a blueprint's cell data, shown on a rotating platform in the
 * perspective GUI root. editBlueprint copies the blueprint's cells into a working CellArray and
 * enables the state; onEnable attaches the palette, settings panel and buttons. Cursor motion over
 * the build area picks an add cell and a remove cell, and button releases turn them into edits
 * recorded in a bounded history. Edits and the carved toggle set the cellsInvalid flag, and update
 * rebuilds the block geometry once per frame while the flag is set. save trims the working cells
 * to their occupied bounds and writes them back into the blueprint.
 */
package zenratia.client.ui.bp;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Line;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.focus.FocusChangeEvent;
import com.simsilica.lemur.focus.FocusChangeListener;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellUtils;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.geom.GeomUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.io.BlockObject;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.RayHit;
import com.simsilica.mblock.phys.collision.CubeCollider;

import java.io.File;
import java.util.Objects;
import java.util.function.Predicate;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.edit.CellEdit;
import zenratia.client.ui.edit.Edit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.client.ui.edit.TextFieldEdit;
import zenratia.net.BlueprintData;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A block editor state for editing blueprint data.
 */
public class BlueprintEditorState extends BaseAppState {

    /**
     * Shared by this state and its inner handlers for edit, import and export diagnostics.
     */
    static Logger log = LoggerFactory.getLogger(BlueprintEditorState.class);

    /**
     * Parent of the platform and background; attached to the perspective GUI root only while
     * enabled.
     */
    private Node rootNode = new Node("blueprintRoot");
    private Geometry background;

    private BuildArea buildArea;
    private Node platform;
    /**
     * Half of the GUI size, computed in initialize; updateRotation places the platform around it.
     */
    private Vector2f center = new Vector2f();

 
    private BlockTypeSelector typeSelector;
    private VersionedReference<BlockType> typeRef;

    private Container objectSettings;
    private Checkbox isCarved;
    private VersionedReference<Boolean> isCarvedRef;
    private TextField blueprintName;
    private TextField objectName;
    private Label editCount;
    private Container editButtons; 
 
    private CursorHandler cursorHandler = new CursorHandler();
    private InputHandler inputHandler = new InputHandler();

    /**
     * Platform yaw in radians, kept in [0, 2π) by InputHandler; starts at a quarter turn of π (45
     * degrees).
     */
    private float yaw = (float)Math.PI * 0.25f;
    /**
     * Platform pitch in radians, clamped to [0, π/2] by InputHandler; it also drives the
     * platform's vertical offset.
     */
    private float pitch = 0.39f;
    private float yOffsetMin = 0;
    private float yOffsetMax = 100;

    private GeometryFactory geomFactory;
    
    /**
     * Single-cell array holding only the selected type, used to build the geometry of the add
     * cursor.
     */
    private CellArray blockTypeCells = new CellArray(1);
    private Node typeCursor = new Node("typeCursor");

    /**
     * Wraps typeCursor so it can be moved to a cell center and scaled for blinking without
     * changing the centering translation on typeCursor.
     */
    private Node typeHolder;

    /**
     * Seconds into the current blink cycle; update wraps it to zero once it passes blinkTime.
     */
    private float blink = 0;
    private float blinkTime = 0.3f;
     
    // This will be the selected cell that will receive the
    // cursor.  If the result is not selected or is out of range
    // then this should be null.
    private Vec3i lastAdd = null;

    private Spatial removeCursor;
    private Vec3i lastRemove = null;

    /**
     * Working copy of the edited cells, 20 cells per side; cursor picks are limited to the first
     * maxSize cells on each axis.
     */
    private CellArray objectCells = new CellArray(20);
    /**
     * Set by edits, undo, redo and carved changes; update clears it by rebuilding the geometry, so
     * several changes in one frame cost one rebuild.
     */
    private boolean cellsInvalid = false;
    private Node blockObject = new Node("blockObject");
    /**
     * Exclusive upper bound used by CursorHandler.clamp, so valid cell indexes run from 0 to 9 on
     * each axis.
     */
    private int maxSize = 10;
    
    private boolean carved = false;
    private float carveScale = 0.25f;
    private Predicate<Geometry> carveIncludes;
    
    private EditHistory history = new EditHistory(50);
    private ActionButton undo;
    private ActionButton redo;
    /**
     * Net count of edits: incremented by addEdit and redo, decremented by undo; back() prompts
     * only when it is above zero.
     */
    private int totalEditCount;

    private WorldManager worldMgr;
    private CellArrayStorage cellArrayStorage;

    private Geometry testArrow1;
    private Geometry testArrow2;

    private BlueprintData blueprint;

    private HelpPopup help;
 
    /**
     * Starts disabled; editBlueprint is the call that enables it.
     */
    public BlueprintEditorState() {    
        setEnabled(false);
    }

    /**
     * Reopening the same blueprint keeps the current cells and history and only re-enables the
     * state. A different blueprint resets the history and edit count, then copies its array into
     * objectCells at the stored offset, which mirrors the relative copy done in save. A blueprint
     * with a null array shows an error and leaves the state as it was.
     */
    public void editBlueprint( BlueprintData blueprint ) {
        if( Objects.equals(this.blueprint, blueprint) ) {
            // Already editing this one.
        } else {
            if( blueprint.array == null ) {
                log.error("Blueprint array is null:" + blueprint);
                getState(GuiState.class).showError("Invalid Blueprint", "Blueprint data is missing.");
                return;
            }
            this.blueprint = blueprint;
              
            history.clear();
            totalEditCount = 0;
            
            // Cleared first so cells from a previous, larger blueprint do not remain outside the
            // copied region.
            objectCells.clear();
            CellUtils.copyData(blueprint.array, 0, 0, 0,
                               objectCells, 
                               blueprint.offset.x, blueprint.offset.y, blueprint.offset.z,
                               blueprint.array.getSizeX(), blueprint.array.getSizeY(), blueprint.array.getSizeZ());            
            
            // setCarved does nothing when the flag already matches, so cellsInvalid is also set
            // explicitly below to force a rebuild for the new cells.
            setCarved( blueprint.carved );
            cellsInvalid = true;
            
            blueprintName.setText( blueprint.name );
            objectName.setText( blueprint.objectName );
        }            
        setEnabled( true );        
    }

    /**
     * Compares only the type part of the stored value, so placing the same type again or clearing
     * an empty cell adds no history entry and does not raise the edit count.
     */
    public void setCell( int x, int y, int z, int type ) {
    
        int val = objectCells.getCell(x, y, z); 
        int existing = MaskUtils.getType(val);
        if( type == existing ) {
            return;
        }    
    
        addEdit( new CellEdit(objectCells, new Vec3i(x, y, z), type), true );
    }
    
    /**
     * invalidateCells is OR-ed into the pending flag, so a rebuild already queued stays queued.
     * Text edits pass false because names do not affect geometry.
     */
    protected void addEdit( Edit edit, boolean invalidateCells ) {
        history.addEdit(edit);
        totalEditCount++;
        cellsInvalid |= invalidateCells;
        resetHistoryButtons();
    }
    
    /**
     * A successful undo lowers the net edit count and always requests a geometry rebuild, even for
     * edits that did not touch cells, such as name changes.
     */
    public boolean undo() {
        log.info("undo()");
        if( history.undo() ) {
            totalEditCount--;
            cellsInvalid = true;
            resetHistoryButtons();
            return true;
        }
        return false;
    }

    /**
     * Mirrors undo: a successful redo raises the edit count and requests a rebuild.
     */
    public boolean redo() {
        log.info("redo()");
        if( history.redo() ) {
            totalEditCount++;
            cellsInvalid = true;
            resetHistoryButtons();
            return true;
        }
        return false;
    }    
    
    /**
     * Updates the checkbox as well, which bumps isCarvedRef; update then sees the model already
     * equal to carved and records no extra edit.
     */
    protected void setCarved( boolean carved ) {
        if( this.carved == carved ) {
            return;
        }
        this.carved = carved;        
        isCarved.setChecked(carved);
        cellsInvalid = true;
    }
    
    public boolean isCarved() {
        return carved;
    }
    
    /**
     * Copies the names and carved flag from the UI, then trims objectCells to their occupied
     * bounds. range[0] is the minimum cell and range[1] the maximum, both inclusive, so a minimum
     * of (2,0,3) and a maximum of (5,4,3) give an offset of (2,0,3) and a size of (4,5,1). The
     * offset is stored so editBlueprint can put the cells back in the same place.
     */
    protected void save() {
        blueprint.name = blueprintName.getText();
        blueprint.objectName = objectName.getText();
        blueprint.carved = carved;

        // Determine the exact bounds of the object in the cell array
        Vec3i[] range = CellUtils.calculateSize(objectCells);
        Vec3i offset = range[0];
        blueprint.offset = offset;
        
        Vec3i                   size = range[1].subtract(range[0]);
        // Adds one because both bounds are inclusive; without it the last row on each axis would
        // be cut off.
        size.addLocal(1, 1, 1);
        
        blueprint.array = new CellArray(size.x, size.y, size.z);
        // Relative copy the objectCells into the blueprint array
        CellUtils.copyData(objectCells, offset.x, offset.y, offset.z,
                           blueprint.array, 
                           0, 0, 0, 
                           size.x, size.y, size.z);

                      
        getState(BlueprintSelectorState.class).saveEdit(blueprint, true);
    }
    
    /**
     * Because undo lowers totalEditCount, an edit followed by its undo leaves the count at zero
     * and skips the prompt.
     */
    protected void back() {
        if( totalEditCount > 0 ) {        
            // The Save choice calls save, which hands the blueprint to the selector state; Discard
            // calls doBack; Cancel only closes the panel.
            getState(OptionPanelState.class).show("Abandon Changes?", "Really lose changes?  Or Save?",
                                                                            new Action[] { new CallMethodAction("Save Changes", this, "save"),
                                                                                           new CallMethodAction("Discard Changes", this, "doBack"),
                                                                                           new EmptyAction("Cancel") } );
                  
        } else {
            // Don't need a message
            doBack();
        }
    }
    
    protected void doBack() {
        getState(BlueprintSelectorState.class).cancelEdit(); 
    }

    /**
     * Must run after every history change so the button enabled states and the count label stay in
     * line with the history.
     */
    protected void resetHistoryButtons() {
        undo.setEnabled( history.canUndo() );
        redo.setEnabled( history.canRedo() );
        editCount.setText("Total Edits:" + totalEditCount);
    } 
    
    /**
     * Clears the flag before rebuilding, then recomputes side masks so generateBlocks sees which
     * faces are exposed. Carving runs only on the freshly generated geometry, so switching carved
     * off needs a full rebuild. The translation aligns the object with the build area's cell
     * origin.
     */
    protected void validateCells() {
        cellsInvalid = false;
        MaskUtils.calculateSideMasks(objectCells);
        geomFactory.generateBlocks(blockObject, objectCells, new ConstantCellData(LightUtils.DIRECT_SUN), true);
        if( carved ) {
            GeomUtils.carve(blockObject, carveScale, carveIncludes);                
        }
        blockObject.setLocalTranslation(buildArea.getOriginLocation());
    }

    /**
     * Builds rot as pitchRotation * yawRotation, so the platform spins about its own vertical axis
     * and is then tilted. The vertical offset falls linearly as pitch rises: pitch 0 gives 1 and
     * an offset of 100, the default 0.39 gives about 0.752 and an offset of about 75.2, and π/2
     * gives 0.
     */
    protected void updateRotation() {
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal( new Quaternion().fromAngles(0, yaw, 0) );
                
        platform.setLocalRotation(rot);
        
        // Adjust the offset
        float yOffset = 1 - (pitch / FastMath.HALF_PI);
        yOffset = yOffsetMin + yOffset * (yOffsetMax - yOffsetMin);
        platform.setLocalTranslation(center.x, center.y + yOffset, 0);
 
    }

    /**
     *  Uses the application instance to access the appropriate state objects.
     */
    protected void initialize( Application app ) {
    
        // Requires PerspectiveGuiState to be present; center becomes half its GUI size, for
        // example (640,360) for a 1280x720 GUI.
        center.set(getState(PerspectiveGuiState.class, true).getGuiSize()).multLocal(0.5f);

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        BlueprintFunctions.initializeDefaultMappings( inputMapper );
        // Mappings are registered here but stay inactive until onEnable, so the editor keys do
        // nothing while the state is disabled.
        inputMapper.deactivateGroup( BlueprintFunctions.GROUP_BLUEPRINT );
        
        // These listeners must match the removals in cleanup, or InputHandler would still receive
        // events after the state is gone.
        inputMapper.addAnalogListener(inputHandler, 
                                      BlueprintFunctions.F_PAN,
                                      BlueprintFunctions.F_CRANE,
                                      BlueprintFunctions.F_ZOOM,
                                      BlueprintFunctions.F_ROTATE_BLOCK);
        inputMapper.addStateListener(inputHandler, 
                                     BlueprintFunctions.F_UNDO,
                                     BlueprintFunctions.F_REDO,
                                     BlueprintFunctions.F_CHOOSE,
                                     BlueprintFunctions.F_IMPORT,
                                     BlueprintFunctions.F_EXPORT);        
                                     
        // Requires GameSessionState; the factory and carve filter are shared by validateCells and
        // resetType.
        geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        carveIncludes = getState(GameSessionState.class, true).getCarveIncludes(); 
                               
        // Create the block editing GUI                        
        buildArea = new BuildArea(app.getAssetManager());
        buildArea.center();
        platform = new Node("blueprintPlatform");
        rootNode.attachChild(platform);
        platform.attachChild(buildArea);
        platform.setLocalScale(5f);
 
        // Cursor events come only from the build area, so CursorHandler stops picking cells once
        // the cursor leaves it.
        CursorEventControl.addListenersToSpatial(buildArea, cursorHandler);
 
        updateRotation();

        // Add the block that we'll be editing
        buildArea.attachChild(blockObject);
        blockObject.setLocalTranslation( buildArea.getOriginLocation() );

        // Bring the block type selector online
        typeSelector = new BlockTypeSelector();
        typeRef = typeSelector.createSelectedTypeRef();

        // Create the object settings.
        objectSettings = new Container(new ElementId("window"));

        objectSettings.addChild(new Label("Object Settings:"));
        Container properties = objectSettings.addChild(new Container());
        properties.addChild(new Label("Blueprint:"));
        blueprintName = properties.addChild(new TextField("Unnamed"), 1);
        // Each field gets its own listener so leaving the field records a TextFieldEdit with the
        // old and new text.
        blueprintName.getControl(GuiControl.class).addFocusChangeListener( new TextFieldListener("Blueprint", blueprintName) );

        properties.addChild(new Label("Object Name:"));
        objectName = properties.addChild(new TextField("Object"), 1);
        objectName.getControl(GuiControl.class).addFocusChangeListener( new TextFieldListener("Object Name", objectName) );
        
        isCarved = objectSettings.addChild( new Checkbox("Carved Materials"));
        // Polled in update to turn checkbox clicks into undoable IsCarvedEdit entries.
        isCarvedRef = isCarved.getModel().createReference();
        
        objectSettings.addChild(new Label("Edit History:"));
        editCount = objectSettings.addChild(new Label("Total Edits:0")); 
        // CallMethodAction calls the public undo and redo methods; their enabled states are set in
        // resetHistoryButtons.
        undo = objectSettings.addChild( new ActionButton(new CallMethodAction(this, "undo")) );
        redo = objectSettings.addChild( new ActionButton(new CallMethodAction(this, "redo")) );

        editButtons = new Container(new ElementId("popup"));
        editButtons.addChild( new ActionButton(new CallMethodAction("Save Blueprint", this, "save")));
        editButtons.addChild( new ActionButton(new CallMethodAction("Back to Selection", this, "back")));

        // The override reports no collisions, so picks on the build area pass through the add
        // cursor and never hit the cursor itself.
        typeHolder = new Node("typeHolder") {
                @Override
                public int collideWith(Collidable other, CollisionResults results) {
                    return 0;   
                }
            };
        typeHolder.attachChild(typeCursor);
        // Needs typeSelector and geomFactory, both created above, to build the first cursor
        // geometry.
        resetType();

        // Add the remove cursor 
        Texture xBlock = app.getAssetManager().loadTexture("Interface/x-block.png");
        // Slightly larger than a unit cell so the X faces draw just outside the block they mark;
        // collisions are disabled for the same reason as typeHolder.
        Geometry geom = new Geometry("removeCursor", new Box(.51f, .51f, .51f)) {
                @Override
                public int collideWith(Collidable other, CollisionResults results) {
                    return 0;   
                }  
            };
 
        Material mat = GuiGlobals.getInstance().createMaterial(xBlock, true).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        // Layer 9 is passed to Lemur's LayerComparator so this transparent cursor has a fixed
        // order among other layered geometry.
        LayerComparator.setLayer(geom, 9);            
        removeCursor = geom;
        
        // Add the background
        Texture blur = app.getAssetManager().loadTexture("Interface/radial-blur128.png");
                
        // The big version 
        int backgroundWidth = 3000;
        int backgroundHeight = 2000;
        Quad big = new Quad(backgroundWidth, backgroundHeight);               
        geom = new Geometry("background", big);
        mat = GuiGlobals.getInstance().createMaterial(blur, false).getMaterial();
 
        // An alpha above 1 is passed through to the material as given and blended with the blur
        // texture.
        mat.setColor("Color", new ColorRGBA(0,0,0,1.5f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        
        background = geom;
        rootNode.attachChild(background);
        
        Vector2f offset = getState(PerspectiveGuiState.class).getGuiSize().mult(0.5f);
        // Centers the 3000x2000 quad on the GUI center and pushes it back to z -450; for a
        // 1280x720 GUI the corner lands at (-860,-640).
        background.setLocalTranslation(offset.x - backgroundWidth/2,
                                       offset.y - backgroundHeight/2, -450);
                           
        // Create two test arrows
        Line line = new Line(new Vector3f(0,0,0), new Vector3f(0,0,1));
        testArrow1 = new Geometry("testArrow1", line);
        mat = GuiGlobals.getInstance().createMaterial(ColorRGBA.Red, false).getMaterial();
        testArrow1.setMaterial(mat);        

        line = new Line(new Vector3f(0,0,0), new Vector3f(0,0,1));
        testArrow2 = new Geometry("testArrow2", line);
        mat = GuiGlobals.getInstance().createMaterial(ColorRGBA.Green, false).getMaterial();
        testArrow2.setMaterial(mat);        

        // Create the help popup we'll attach when needed
        help = new HelpPopup(null, size -> {
                        // Places the help popup 50 units from the left and at 60% of the GUI
                        // height, whatever its size.
                        Vector2f   guiSize = getState(GuiState.class).getGuiSize();
                        return  new Vector3f(50,guiSize.y*0.6f,0);
                    }, "Blueprint Editing");
                    
        help.setText( "The 'w','a','s', and 'd' keys rotate the build area.",
                      "The right mouse button places a block where",
                      "the flashing cursor indicates.",
                      "The left mouse button removes the block",
                      "where the 'X' cursor indicates.",
                      "",
                      "The block type can be changed in the 'Block",
                      "Palette' in the upper right or by pressing 'c'",
                      "over a block in the build area.",
                      "",
                      "Edit blueprint properties in the 'Object",
                      "Settings' panel.  'Blueprint' is the name for",
                      "this blueprint.  'Object Name' is the name of",
                      "the object as it appears in the world.",
                      "",
                      "Ctrl-Z will undo the last edit and Ctrl-Y will",
                      "redo the last edit or the 'Undo' and 'Redo'",
                      "buttons do the same thing."
                    );
    }

    /**
     * Removes exactly the listeners added in initialize; the input group itself is handled by
     * onDisable.
     */
    protected void cleanup( Application app ) {
        // Clean up anything that we need to
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeAnalogListener(inputHandler, 
                                      BlueprintFunctions.F_PAN,
                                      BlueprintFunctions.F_CRANE,
                                      BlueprintFunctions.F_ZOOM,
                                      BlueprintFunctions.F_ROTATE_BLOCK);
        inputMapper.removeStateListener(inputHandler, 
                                     BlueprintFunctions.F_UNDO,
                                     BlueprintFunctions.F_REDO,
                                     BlueprintFunctions.F_CHOOSE,
                                     BlueprintFunctions.F_IMPORT,
                                     BlueprintFunctions.F_EXPORT);                                             
                                                
        
        if( worldMgr != null ) {
            worldMgr.close();
        }        
                    
    }

    /**
     * Activates the editor keys and attaches the GUI panels and scene root; onDisable undoes each
     * of these steps.
     */
    protected void onEnable() {
        // Need to add the context listener 
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup( BlueprintFunctions.GROUP_BLUEPRINT );

        // Position the block selection in the upper-right
        Vector3f pref = typeSelector.getPreferredSize();
        Vector2f size = getState(PerspectiveGuiState.class, true).getGuiSize();
        // Right-aligns the palette at 95% of the width and places it at 90% of the height.
        typeSelector.setLocalTranslation(size.x * 0.95f - pref.x, 
                                         size.y * 0.9f, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(typeSelector);

        // Position the edit settings below the block selection
        float y = size.y * 0.9f - pref.y * 2;
        pref = objectSettings.getPreferredSize();
        // Enforces a minimum width of 250 so the panel stays wide enough for the name fields.
        pref.x = Math.max(pref.x, 250);
        objectSettings.setPreferredSize(pref);
        objectSettings.setLocalTranslation(size.x * 0.95f - pref.x, 
                                         y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(objectSettings);

        // Position the edit buttons below that
        y -= pref.y + 20;        
        editButtons.setLocalTranslation(size.x * 0.95f - pref.x, 
                                         y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(editButtons);
        
        resetHistoryButtons();        

        // Attach the root node to the scene graph
        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);
        
        help.attach();
    }

    /**
     * The carved-checkbox check runs before the rebuild so a toggle recorded this frame is rebuilt
     * in the same frame.
     */
    public void update( float tpf ) {
    
        if( typeRef.update() ) {
            resetType();
        }
        
        if( isCarvedRef.update() ) {
            // Skips the case where setCarved changed the checkbox itself, which would otherwise
            // record a second, duplicate edit.
            if( isCarvedRef.get() != carved ) {
                addEdit( new IsCarvedEdit(this, isCarvedRef.get()), true );
            }
        }
        
        if( cellsInvalid ) {
            validateCells();
        }
 
        // blink stays in [0, blinkTime] after the wrap, so the amount passed on always lies
        // between 0 and 1.
        blink = blink + tpf;
        if( blink > blinkTime ) {
            blink = 0;
        }
        setCursorVisibility(blink/blinkTime);
    }

    protected void onDisable() {
        help.detach();
 
        // Release the input context since we won't be using it now
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup( BlueprintFunctions.GROUP_BLUEPRINT );
        // The remove cursor and the add cursor hang under the build area, so detaching rootNode
        // hides them as well.
        rootNode.removeFromParent();
        typeSelector.removeFromParent();
        objectSettings.removeFromParent();
        editButtons.removeFromParent();
    }
 
    /**
     *  Shows or hides the type cursor based on the current blink phase, 
     *  scaling it up quickly at the start of each visible period. 
     */
    protected void setCursorVisibility( float amount ) {
        // With blinkTime 0.3 the cursor shows for the first 0.18 seconds of each cycle and is
        // hidden for the rest. The scale reaches full size at amount 0.05; at 0.025 it is half
        // size.
        if( amount <= 0.6f ) {
            // Scale up quickly
            typeHolder.setLocalScale(Math.min(1, amount / 0.05f));
            typeHolder.setCullHint(Spatial.CullHint.Inherit);
        } else {
            typeHolder.setCullHint(Spatial.CullHint.Always);
        }
    }

    /**
     * Returns early when the cell did not change, so repeated motion over one cell does not
     * re-attach the cursor. A null cell detaches the cursor.
     */
    protected void setAdd( Vec3i cell ) {
        if( Objects.equals(lastAdd, cell) ) {
            return;
        }
        
        lastAdd = cell;
        if( lastAdd != null ) {
            // The 0.5 offsets move the position to the cell's center, which matches the -0.5
            // translation on typeCursor inside typeHolder.
            Vector3f   loc = buildArea.getCellLocation(cell, new Vector3f(0.5f, 0.5f, 0.5f));        
            typeHolder.setLocalTranslation(loc);
            buildArea.attachChild(typeHolder);
        } else {
            typeHolder.removeFromParent();
        }
    } 
 
    /**
     * Same pattern as setAdd, for the X cursor; lastRemove is also what chooseType reads.
     */
    protected void setRemove( Vec3i cell ) {
        if( Objects.equals(lastRemove, cell) ) {
            return;
        }
        lastRemove = cell;
        if( lastRemove != null ) {
            Vector3f   loc = buildArea.getCellLocation(cell, new Vector3f(0.5f, 0.5f, 0.5f));        
            removeCursor.setLocalTranslation(loc);
            buildArea.attachChild(removeCursor);
        } else {
            removeCursor.removeFromParent();
        }
    }    

    protected void setSelectedCell( Vec3i add, Vec3i remove ) {
        setAdd( add );
        setRemove( remove );
    }
    
    /**
     * Builds the add cursor as a one-cell object of the selected type. Carving uses the carved
     * flag at the time of the call, and the translation centers the block on typeHolder's origin.
     */
    protected void resetType() {
        int type = typeSelector.getSelectedType();
        
        int val = MaskUtils.setSideMask(type, 0x3f);

        blockTypeCells.setCell(0, 0, 0, val);
        
        // Update the type cursor
        geomFactory.generateBlocks( typeCursor, blockTypeCells, new ConstantCellData(LightUtils.DIRECT_SUN), true );                                    
        if( carved ) {
            GeomUtils.carve(typeCursor, carveScale, carveIncludes);                
        }
        typeCursor.setLocalTranslation(-0.5f, -0.5f, -0.5f);
    }
 
    /**
     *  Sets the selected block type based on the block currently
     *  under the remove cursor.
     */
    protected void chooseType() {
        log.info("Choose type");
        
        // lastRemove is non-null only when the cursor marks an occupied cell, so an empty area
        // leaves the selection as it is.
        if( lastRemove != null ) {
            int value = objectCells.getCell(lastRemove.x, lastRemove.y, lastRemove.z);
            int type = MaskUtils.getType(value);
            typeSelector.setSelectedType( type );
        }
    }
 
    /**
     * Writes to blueprints/<blueprint>-<object>.blocks under the working directory, creating the
     * folder if it is missing. Any failure is logged and nothing is shown to the user.
     */
    protected void exportCurrent() {
        String name = blueprintName.getText() + "-" + objectName.getText() + ".blocks";
        
        log.info("Export current:" + name);
        try {
            File target = new File("blueprints", name);
            if( !target.getParentFile().exists() ) {
                target.getParentFile().mkdirs();
            }
            BlocksFileFormat.writeBlocks(new BlockObject(objectCells, new CellArray(20)), target);
        } catch( Exception e ) {
            log.error("Error writing:" + name, e);
        }
    }

    /**
     * Shows a modal file dialog over the blueprints folder; picking a file calls importFile.
     */
    protected void selectImport() {
        BlueprintFileSelectorDialog dialog = new BlueprintFileSelectorDialog(new File("blueprints"), file -> importFile(file));            
        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(dialog, new ColorRGBA(0,0,0,0.5f)); 
    }

    /**
     * Adds the loaded cells as one undoable edit named after the file; a read failure is logged
     * and no edit is recorded.
     */
    protected void importFile( File f ) {
        log.info("importFile(" + f + ")");
        
        try { 
            BlockObject blocks = BlocksFileFormat.readBlocks(f, false);
            
            addEdit(new AddCellsEdit(objectCells, f.getName(), blocks.cells), true);
            
        } catch( Exception e ) {
            log.error("Error reading:" + f, e);
        }
    } 

    /**
     * Turns cursor motion over the build area into an add cell (empty, next to the hit face) and a
     * remove cell (occupied, under the hit), and turns button releases into setCell edits.
     */
    private class CursorHandler extends DefaultCursorListener {

        /**
         * The most recent pick; cursorMoved returns early and keeps the old selection when an
         * event carries no collision.
         */
        private CollisionResult lastResult;
        
        private Vec3i add;
        private Vec3i remove;
 
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
 
            // Might be better to add on release, just in case Lemur is
            // still either click focused or selection focused and it disables
            // the camera move later.  This would leave the window open with a
            // phantom block added.
            if( event.isPressed() ) {
                return;
            }
            
            // Button index 1 places the palette's selected type and index 0 clears the cell to
            // type 0, matching the help text's right and left mouse buttons.
            if( event.getButtonIndex() == 1 ) {        
                if( add == null ) {
                    return;
                }
                setCell(add.x, add.y, add.z, typeSelector.getSelectedType());
            } else if( event.getButtonIndex() == 0 ) {
                if( remove == null ) {
                    return;
                }
                setCell(remove.x, remove.y, remove.z, 0);
            }
        }
        
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }
        
        /**
         * Clearing both cells hides both cursors, so a later release outside the area cannot edit
         * a stale cell.
         */
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
            add = null;
            remove = null;
            setSelectedCell( add, remove );
        }

        /**
         * Rejects cells outside [0, maxSize) on any axis; for example (3,10,2) and (-1,0,0) both
         * become null.
         */
        protected Vec3i clamp( Vec3i cell ) {
            if( cell == null ) {
                return null;
            }
            
            if( cell.x < 0 || cell.y < 0 || cell.z < 0 ) {
                return null;
            }
            if( cell.x >= maxSize || cell.y >= maxSize || cell.z >= maxSize ) {
                return null;
            }
            return cell;
        }
        
        /**
         * Inclusive range test on all three components; cursorMoved uses 0.01 and 0.99 so points
         * within 0.01 of a cell face count as on the face.
         */
        protected boolean isInside( Vec3d v, double min, double max ) {
            if( v.x < min || v.x > max ) return false;
            if( v.y < min || v.y > max ) return false;
            if( v.z < min || v.z > max ) return false;
            return true;
        }

        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            lastResult = event.getCollision();
            if( lastResult == null ) {
                return;
            }
            
            // Find the selected cell
            Vec3d worldCp = new Vec3d(lastResult.getContactPoint());
            // Converts the contact point and normal into the build area's cell space so floor()
            // gives cell indexes directly.
            Vec3d cp = new Vec3d(buildArea.toCell(lastResult.getContactPoint()));
                                        
            Vec3d cn = new Vec3d(buildArea.toNormal(lastResult.getContactNormal()));
            cn.normalizeLocal();                                             
            
            Vec3i floor = cp.floor();
            Vec3d rel = cp.subtract(floor.toVec3d());
 
            // A point well inside a cell means the hit was not on a cell face, so the normal alone
            // may not show which neighbor is open.
            if( isInside(rel, 0.01, 0.99) ) {
                        
                // This cursor position is definitively inside of the cell.
                // Let's do one more raycast for the side hit to make sure we
                // are on the correct side of the faces to be adding the new
                // block.                
                remove = floor;
                add = cp.add(cn).floor();                
                
                // Raycast the world contact point
                Vec3d worldDir = worldCp.normalize();
                Vec3d dir = new Vec3d(buildArea.toNormal(worldDir.toVector3f()));
                dir.normalizeLocal();
                
                Vec3d origin = cp.subtract(dir);
                Vec3d relOrigin = origin.subtract(remove.x, remove.y, remove.z);
                
                RayHit hit = CubeCollider.UNIT.getHit(relOrigin, dir, 0xff, null);
                if( hit != null ) {
                    // The hit normal is cast to int per axis, so a face normal such as (0,1,0)
                    // moves the add cell one step up from the remove cell.
                    add = remove.add((int)hit.normal.x, (int)hit.normal.y, (int)hit.normal.z);                    
                }
                                    
            } else {
                                                    
                // Stepping 0.9 along the normal keeps both sample points inside the neighboring
                // cells. For a contact at (3.0,2.5,4.5) with normal (1,0,0), add is
                // floor(3.9,2.5,4.5) = (3,2,4) and remove is floor(2.1,2.5,4.5) = (2,2,4).
                Vec3d mostlyNormal = cn.mult(0.9); 
                
                // We are mostly outside of this cell so we'll step along
                // the contact normal to calc the add and against it to
                // calc the remove.
                add = cp.add(mostlyNormal).floor();
                remove = cp.subtract(mostlyNormal).floor();
            }

            // When the two cells coincide, adding there would overwrite the block under the
            // cursor, so only the add choice is dropped.
            if( add.equals(remove) ) {

                log.warn("Could not separate 'add' cell and 'remove' cell"
                            + "\ncp:" + cp + " cn:" + cn
                            + "\nfloor:" + floor + " rel:" + rel);
                add = null;            
            }

            add = clamp(add);
            remove = clamp(remove);
            
            // Only occupied cells can be removed and only empty cells can receive a block; the
            // other case is nulled so its cursor hides.
            if( remove != null ) {
                int value = objectCells.getCell(remove.x, remove.y, remove.z);
                if( MaskUtils.getType(value) == 0 ) {
                    remove = null;
                }
            }
            if( add != null ) {
                int value = objectCells.getCell(add.x, add.y, add.z);
                if( MaskUtils.getType(value) != 0 ) {
                    add = null;
                }
            }
                        
            setSelectedCell( add, remove );
        }   
    }
 
    /**
     * Listens for the editor functions registered in initialize; analog functions move the
     * platform or rotate the block type, and state functions run one-shot commands.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {
  
       public void valueChanged(FunctionId func, InputState value, double tpf) {    
            // Every non-positive state counts as a release, so a command runs once per release and
            // not while the key is held.
            boolean pressed = value == InputState.Positive;
            if( !pressed ) {
                // Act on key up only
                if( func == BlueprintFunctions.F_CHOOSE ) {
                    chooseType();
                } else if( func == BlueprintFunctions.F_EXPORT ) {
                    exportCurrent();
                } else if( func == BlueprintFunctions.F_IMPORT ) {
                    selectImport();
                } else if( func == BlueprintFunctions.F_UNDO ) {
                    undo();
                } else if( func == BlueprintFunctions.F_REDO ) {
                    redo();
                }
            }                                                      
        }
        
        public void valueActive(FunctionId func, double value, double tpf) {
            
            if( func == BlueprintFunctions.F_PAN ) {
                // Yaw is wrapped into [0, 2π); for example yaw 0.1 with value 1 and tpf 0.2
                // becomes -0.1 and then about 6.183.
                yaw += -value * tpf;
                
                // Wrap if necessary
                if( yaw < 0 ) {
                    yaw = yaw + FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw = yaw - FastMath.TWO_PI;
                }
                
                updateRotation();
            } else if( func == BlueprintFunctions.F_CRANE ) {
                // Pitch is clamped rather than wrapped, so the platform tilts from level (0) to
                // looking straight down (π/2) and no further.
                pitch += value * tpf;
                
                if( pitch < 0 ) {
                    pitch = 0;
                } else if( pitch > FastMath.HALF_PI ) {
                    pitch = FastMath.HALF_PI;
                }
                updateRotation();
                                                                                           
            } else if( func == BlueprintFunctions.F_ROTATE_BLOCK ) {
                // The analog value is truncated toward zero, so only whole steps reach the
                // selector; 0.5 becomes 0.
                typeSelector.adjustRotation((int)value);
            } else {
                log.info("unhandled id:" + func);
            }                       
        }        
    }

    /**
     * Records a field's text when it gains focus and, on focus loss, adds one TextFieldEdit with
     * the new and old text if they differ. It passes false to addEdit because names do not affect
     * the block geometry.
     */
    private class TextFieldListener implements FocusChangeListener {
    
        private String name;
        private TextField textField;
        private String lastValue;
    
        public TextFieldListener( String name, TextField textField ) {
            this.name = name;
            this.textField = textField;
        }      
        
        public void focusGained( FocusChangeEvent event ) {
            lastValue = textField.getText();
        }

        public void focusLost( FocusChangeEvent event ) {
            String value = textField.getText();
            // Objects.equals covers a null lastValue, for example a focus loss without a matching
            // focus gain.
            if( !Objects.equals(value, lastValue) ) {
                log.info(name + " changed:" + value);
                addEdit(new TextFieldEdit(name, textField, value, lastValue), false);
            }     
        }         
    }
}
