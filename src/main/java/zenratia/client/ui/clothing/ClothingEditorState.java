/*
 * Lets the player design clothing on a 32-wide, 32-high grid of stacked fabric swatches, shown on
 * a rotatable dummy in the perspective GUI. Cursor events on the dummy turn a hit point into a
 * grid cell through the hit triangle's texture coordinates. Button releases add or remove a swatch
 * there as an undoable Edit. Every edit, whether from clicks, the name fields, imports or the
 * search/replace dialog, passes through addEdit(), which keeps a running edit count and the undo
 * and redo buttons in step. update() polls versioned references each frame and repaints only the
 * changed cells, or the whole design when paintInvalid is set. initialize() builds the widgets
 * once; onEnable() and onDisable() attach and detach them and switch the clothing input group on
 * and off.
 */
package zenratia.client.ui.clothing;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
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
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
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
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Objects;

import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.HelpPopup;
import zenratia.client.ui.edit.Edit;
import zenratia.client.ui.edit.EditHistory;
import zenratia.client.ui.edit.TextFieldEdit;
import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricUtils;
import zenratia.net.ClothingData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A swatch editor state for designing clothing on a tailor's dummy.
 */
public class ClothingEditorState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClothingEditorState.class);

    /**
     * The grid is SIZE by SIZE columns, each holding up to SIZE stacked swatches; the painter's
     * texture is SIZE cells of CELL_SIZE pixels each way.
     */
    private static final int SIZE = 32;

    private Node rootNode = new Node("clothingRoot");
    private Geometry background;

    private DesignArea designArea;
    private Node platform;
    /**
     * Half the GUI size, so on a 1920x1080 GUI the dummy and background are centered on (960,
     * 540).
     */
    private Vector2f center = new Vector2f();

    private Container palette;
    private FabricTypeSelector fabricSelector;
    private SwatchShapeSelector shapeSelector;

    private Container designSettings;
    private TextField clothingName;
    private TextField objectName;
    private VersionedReference<DesignArea.Mode> modeRef;
    private VersionedReference<Boolean> showLeftRef;
    private VersionedReference<Boolean> showRightRef;
    private Label editCount;
    private Container editButtons;

    private CursorHandler cursorHandler = new CursorHandler();
    private InputHandler inputHandler = new InputHandler();

    /**
     * Yaw in radians, kept in [0, 2π). Pitch is clamped to [0, π/2] and zoom to [0.5, 3] by
     * InputHandler.
     */
    private float yaw = 0;
    private float pitch = 0.2f;
    private float zoom = 1;

    private ClothingBuilder builder = new ClothingBuilder(SIZE, SIZE, SIZE);
    /**
     * Changes as the builder's cells change; update() polls it to know when to repaint.
     */
    private VersionedReference<ClothingBuilder> builderRef = builder.createReference();
    private ClothingPainter painter = new ClothingPainter(SIZE * ClothingPainter.CELL_SIZE,
                                                          SIZE * ClothingPainter.CELL_SIZE, false);
    /**
     * Forces update() to repaint every cell on its next run; it is set on load, import and import
     * undo.
     */
    private boolean paintInvalid = true;

    /**
     *  Edits the search/replace dialog adds go through addEdit() like
     *  every other edit so that they are counted.
     */
    private EditHistory history = new EditHistory(50) {
            @Override
            public void accept( Edit edit ) {
                ClothingEditorState.this.addEdit(edit);
            }
        };
    private ActionButton undo;
    private ActionButton redo;
    /**
     * Rises with each added or redone edit and falls with each undo, so three edits followed by
     * three undos give 0 and back() then leaves without asking.
     */
    private int totalEditCount;

    private ClothingData clothing;

    private HelpPopup help;

    /**
     * Starts disabled; editClothing() enables it.
     */
    public ClothingEditorState() {
        setEnabled(false);
    }

    /**
     *  Calling again with the same clothing only re-enables the state and keeps
     *  the current edits and history.  Other clothing resets the history and
     *  loads its cells.
     */
    public void editClothing( ClothingData clothing ) {
        if( Objects.equals(this.clothing, clothing) ) {
            // Already editing this one.
        } else {
            // With no cells to load, the error is shown and the state is not enabled.
            if( clothing.cells == null ) {
                log.error("Clothing cells are null:" + clothing);
                getState(GuiState.class).showError("Invalid Clothing", "Clothing data is missing.");
                return;
            }
            this.clothing = clothing;

            history.clear();
            totalEditCount = 0;

            builder.setCells(clothing.cells);
            // Loading is not an edit, so the builder's change record from setCells() is discarded;
            // paintInvalid repaints everything instead.
            builder.drainChanges();
            paintInvalid = true;

            // Setting the text directly does not fire the focus listener, so the loaded names do
            // not count as edits.
            clothingName.setText(clothing.name);
            objectName.setText(clothing.objectName);
        }
        setEnabled(true);
    }

    protected void addEdit( Edit edit ) {
        // Every edit path ends here, so the count and the history buttons cannot drift apart.
        history.addEdit(edit);
        totalEditCount++;
        resetHistoryButtons();
    }

    public boolean undo() {
        log.info("undo()");
        // The count only drops when the history actually had something to undo.
        if( history.undo() ) {
            totalEditCount--;
            resetHistoryButtons();
            return true;
        }
        return false;
    }

    public boolean redo() {
        log.info("redo()");
        if( history.redo() ) {
            totalEditCount++;
            resetHistoryButtons();
            return true;
        }
        return false;
    }

    /**
     *  Stacks the selected fabric in the selected swatch shape on the cell.
     */
    protected void addSwatch( Vec3i cell ) {
        // A column already SIZE swatches high is full, so no edit is made.
        if( builder.getLayer(cell.x, cell.y) >= SIZE ) {
            return;
        }
        // FabricUtils packs the selected shape index and fabric type into one cell value.
        int value = FabricUtils.toCell(shapeSelector.getSelectedShapeIndex(), fabricSelector.getSelectedType());
        addEdit(new SwatchEdit(builder, cell.clone(), value));
    }

    protected void removeSwatch( Vec3i cell ) {
        if( builder.getLayer(cell.x, cell.y) == 0 ) {
            return;
        }
        // The single-argument SwatchEdit is the removing one.
        addEdit(new SwatchEdit(builder, cell.clone()));
    }

    protected void save() {
        clothing.name = clothingName.getText();
        clothing.objectName = objectName.getText();
        // The clothing gets builder.getCells().clone(), not the builder's own array.
        clothing.cells = builder.getCells().clone();

        getState(ClothingSelectorState.class).saveEdit(clothing, true);
    }

    protected void back() {
        if( totalEditCount > 0 ) {
            // The dialog's buttons call save() or doBack() by name; Cancel does nothing and stays
            // in the editor.
            getState(OptionPanelState.class).show("Abandon Changes?", "Really lose changes?  Or Save?",
                                                                      new Action[] { new CallMethodAction("Save Changes", this, "save"),
                                                                                     new CallMethodAction("Discard Changes", this, "doBack"),
                                                                                     new EmptyAction("Cancel") } );
        } else {
            doBack();
        }
    }

    protected void doBack() {
        getState(ClothingSelectorState.class).cancelEdit();
    }

    protected void searchReplace() {
        SearchReplaceDialog dialog = new SearchReplaceDialog(builder, history);
        // Shown modal over a half-transparent black backdrop, so the editor cannot be used until
        // the dialog closes.
        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(dialog, new ColorRGBA(0, 0, 0, 0.5f));
    }

    protected void resetHistoryButtons() {
        undo.setEnabled(history.canUndo());
        redo.setEnabled(history.canRedo());
        editCount.setText("Total Edits:" + totalEditCount);
    }

    protected void updateRotation() {
        // Pitch times yaw: the yaw turns the dummy about its own vertical axis first, then the
        // pitch tilts the turned dummy.
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        platform.setLocalRotation(rot);
        platform.setLocalScale(zoom);
        // The platform sits at the GUI center at z 0, scaled by zoom.
        platform.setLocalTranslation(center.x, center.y, 0);
    }

    protected void initialize( Application app ) {

        // The true flag fails fast if no PerspectiveGuiState is attached.
        center.set(getState(PerspectiveGuiState.class, true).getGuiSize()).multLocal(0.5f);

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        ClothingFunctions.initializeDefaultMappings(inputMapper);
        // The clothing keys stay inactive until onEnable() activates their group.
        inputMapper.deactivateGroup(ClothingFunctions.GROUP_CLOTHING);

        // The listeners are registered for the state's whole life; activating or deactivating the
        // group is what turns them on and off.
        inputMapper.addAnalogListener(inputHandler,
                                      ClothingFunctions.F_PAN,
                                      ClothingFunctions.F_CRANE,
                                      ClothingFunctions.F_ZOOM);
        inputMapper.addStateListener(inputHandler,
                                     ClothingFunctions.F_UNDO,
                                     ClothingFunctions.F_REDO,
                                     ClothingFunctions.F_CHOOSE,
                                     ClothingFunctions.F_IMPORT,
                                     ClothingFunctions.F_EXPORT);

        // The dummy wearing the design
        designArea = new DesignArea(app.getAssetManager(), painter);
        platform = new Node("clothingPlatform");
        rootNode.attachChild(platform);
        platform.attachChild(designArea);
        // The cursor handler follows which design cell is under the mouse and acts on button
        // releases there.
        CursorEventControl.addListenersToSpatial(designArea, cursorHandler);
        // Applies the starting pitch of 0.2 and zoom of 1.
        updateRotation();

        // The fabric and swatch palette
        palette = new Container(new ElementId("window"));
        palette.addChild(new Label("Fabric Palette", new ElementId("window.title")));
        fabricSelector = palette.addChild(new FabricTypeSelector());
        // The shape selector follows the fabric selector through this reference.
        shapeSelector = palette.addChild(new SwatchShapeSelector(fabricSelector.createSelectedTypeRef()));

        // The design settings
        designSettings = new Container(new ElementId("window"));
        designSettings.addChild(new Label("Design Settings:"));
        Container properties = designSettings.addChild(new Container());
        properties.addChild(new Label("Clothing:"));
        clothingName = properties.addChild(new TextField("Unnamed"), 1);
        // The focus listener turns each changed value into an undoable edit when the field loses
        // focus.
        clothingName.getControl(GuiControl.class).addFocusChangeListener(new TextFieldListener("Clothing", clothingName));

        properties.addChild(new Label("Object Name:"));
        objectName = properties.addChild(new TextField("Object"), 1);
        objectName.getControl(GuiControl.class).addFocusChangeListener(new TextFieldListener("Object Name", objectName));

        properties.addChild(new Label("View:"));
        VersionedList<DesignArea.Mode> modes = new VersionedList<>();
        modes.addAll(Arrays.asList(DesignArea.Mode.values()));
        Selector<DesignArea.Mode> mode = properties.addChild(new Selector<DesignArea.Mode>(modes, new ElementId("block.popup").child("selector")), 1);
        mode.setSelectedItem(designArea.getMode());
        // Polled in update() to switch the view mode.
        modeRef = mode.createSelectedItemReference();

        Checkbox showLeft = designSettings.addChild(new Checkbox("Show Left"));
        showLeft.setChecked(true);
        // Both sides start shown, and update() pushes later changes to the design area.
        showLeftRef = showLeft.getModel().createReference();
        Checkbox showRight = designSettings.addChild(new Checkbox("Show Right"));
        showRight.setChecked(true);
        showRightRef = showRight.getModel().createReference();

        designSettings.addChild(new ActionButton(new CallMethodAction("Search/Replace", this, "searchReplace")));

        designSettings.addChild(new Label("Edit History:"));
        editCount = designSettings.addChild(new Label("Total Edits:0"));
        undo = designSettings.addChild(new ActionButton(new CallMethodAction(this, "undo")));
        redo = designSettings.addChild(new ActionButton(new CallMethodAction(this, "redo")));

        editButtons = new Container(new ElementId("popup"));
        editButtons.addChild(new ActionButton(new CallMethodAction("Save Clothing", this, "save")));
        editButtons.addChild(new ActionButton(new CallMethodAction("Back to Selection", this, "back")));

        // Add the background
        Texture blur = app.getAssetManager().loadTexture("Interface/radial-blur128.png");
        // A 3000x2000 quad placed so its middle is at center; with center at (960, 540) its corner
        // is at (-540, -460).
        int backgroundWidth = 3000;
        int backgroundHeight = 2000;
        background = new Geometry("background", new Quad(backgroundWidth, backgroundHeight));
        Material mat = GuiGlobals.getInstance().createMaterial(blur, false).getMaterial();
        mat.setColor("Color", new ColorRGBA(0, 0, 0, 1.5f));
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        background.setMaterial(mat);
        background.setQueueBucket(RenderQueue.Bucket.Transparent);
        rootNode.attachChild(background);
        // At z -450, behind the dummy; the Transparent bucket and alpha blending let the blur
        // texture fade out.
        background.setLocalTranslation(center.x - backgroundWidth/2, center.y - backgroundHeight/2, -450);

        help = new HelpPopup(null, size -> {
                        Vector2f guiSize = getState(GuiState.class).getGuiSize();
                        // Puts the help at x 50 and 60% of the GUI height, so y is 648 on a
                        // 1080-high GUI.
                        return new Vector3f(50, guiSize.y * 0.6f, 0);
                    }, "Clothing Design");

        help.setText( "The 'w','a','s', and 'd' keys rotate the dummy",
                      "and 'q' and 'z' zoom.",
                      "The right mouse button places a swatch of the",
                      "selected fabric and shape on the dummy.",
                      "The left mouse button removes the top swatch.",
                      "",
                      "Fabric and swatch shape are chosen in the",
                      "'Fabric Palette' in the upper right or by",
                      "pressing 'c' over a swatch on the dummy.",
                      "",
                      "'Design Settings' holds the names, the view",
                      "and 'Search/Replace' to swap one fabric for",
                      "another.  'x' exports the design to a file",
                      "and Ctrl-X imports one.",
                      "",
                      "Ctrl-Z will undo the last edit and Ctrl-Y will",
                      "redo the last edit or the 'Undo' and 'Redo'",
                      "buttons do the same thing."
                    );
    }

    protected void cleanup( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Only the listeners are removed; the mappings set in initialize() stay in the input
        // mapper.
        inputMapper.removeAnalogListener(inputHandler,
                                         ClothingFunctions.F_PAN,
                                         ClothingFunctions.F_CRANE,
                                         ClothingFunctions.F_ZOOM);
        inputMapper.removeStateListener(inputHandler,
                                        ClothingFunctions.F_UNDO,
                                        ClothingFunctions.F_REDO,
                                        ClothingFunctions.F_CHOOSE,
                                        ClothingFunctions.F_IMPORT,
                                        ClothingFunctions.F_EXPORT);
    }

    protected void onEnable() {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup(ClothingFunctions.GROUP_CLOTHING);

        // The palette in the upper right
        Vector2f size = getState(PerspectiveGuiState.class, true).getGuiSize();
        Vector3f pref = palette.getPreferredSize();
        // Right edge at 95% of the width and top at 90% of the height: on 1920x1080 with a 300x400
        // palette that is x 1524, y 972.
        palette.setLocalTranslation(size.x * 0.95f - pref.x, size.y * 0.9f, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(palette);

        // The settings below it
        float y = size.y * 0.9f - pref.y - 20;
        pref = designSettings.getPreferredSize();
        // The settings panel is at least 250 wide, and fixing its preferred size keeps it from
        // changing with its contents.
        pref.x = Math.max(pref.x, 250);
        designSettings.setPreferredSize(pref);
        designSettings.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(designSettings);

        // The edit buttons below that
        y -= pref.y + 20;
        // Lined up with the left edge of the settings panel, 20 below it.
        editButtons.setLocalTranslation(size.x * 0.95f - pref.x, y, 0);
        getState(GuiState.class, true).getGuiRoot().attachChild(editButtons);

        // The history may have been cleared by editClothing() while disabled, so the buttons and
        // count are refreshed.
        resetHistoryButtons();

        getState(PerspectiveGuiState.class, true).getRoot().attachChild(rootNode);

        help.attach();
    }

    public void update( float tpf ) {
        // Each reference reports true only once per change, so the design area is updated once.
        if( modeRef.update() ) {
            designArea.setMode(modeRef.get());
        }
        if( showLeftRef.update() ) {
            designArea.setShowLeft(showLeftRef.get());
        }
        if( showRightRef.update() ) {
            designArea.setShowRight(showRightRef.get());
        }

        // Repaint the cells that changed, or all of them when the builder
        // changed without saying which cells.
        if( builderRef.update() || paintInvalid ) {
            boolean[][] changed = builder.drainChangedCells();
            if( changed == null || paintInvalid ) {
                paintInvalid = false;
                builder.paint(painter);
            } else {
                for( int x = 0; x < changed.length; x++ ) {
                    for( int y = 0; y < changed[x].length; y++ ) {
                        if( changed[x][y] ) {
                            // Only marked columns are repainted; with only changed[3][5] set, only
                            // column (3, 5) is painted.
                            builder.paint(painter, x, y);
                        }
                    }
                }
            }
        }
    }

    protected void onDisable() {
        help.detach();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(ClothingFunctions.GROUP_CLOTHING);
        rootNode.removeFromParent();
        palette.removeFromParent();
        designSettings.removeFromParent();
        editButtons.removeFromParent();
    }

    /**
     *  Selects the fabric and shape of the top swatch under the cursor.
     */
    protected void chooseType() {
        // The cell last under the cursor, or null after it left the dummy.
        Vec3i cell = cursorHandler.cell;
        if( cell == null ) {
            return;
        }
        int layer = builder.getLayer(cell.x, cell.y);
        if( layer > 0 ) {
            // The top swatch is at layer - 1: a column three high has its top at z 2.
            int value = builder.getCells().getCell(cell.x, cell.y, layer - 1);
            fabricSelector.setSelectedType(FabricUtils.toFabric(value));
            shapeSelector.setSelectedShapeIndex(FabricUtils.toShape(value));
        }
    }

    /**
     *  Writes the design's cells to ./clothing/[clothing]-[object].clothing:
     *  the three sizes, then every cell value, x fastest.
     */
    protected void exportCurrent() {
        // Built from the two name fields; an existing file with that name is overwritten.
        String name = clothingName.getText() + "-" + objectName.getText() + ".clothing";
        log.info("Export current:" + name);
        File target = new File("clothing", name);
        target.getParentFile().mkdirs();
        CellArray cells = builder.getCells();
        // A 32x32x32 design gives three header ints plus 32768 values, 131084 bytes. Failures are
        // only logged.
        try( DataOutputStream out = new DataOutputStream(new FileOutputStream(target)) ) {
            out.writeInt(cells.getSizeX());
            out.writeInt(cells.getSizeY());
            out.writeInt(cells.getSizeZ());
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int x = 0; x < cells.getSizeX(); x++ ) {
                        out.writeInt(cells.getCell(x, y, z));
                    }
                }
            }
        } catch( Exception e ) {
            log.error("Error writing:" + name, e);
        }
    }

    protected void selectImport() {
        // Lists the same "clothing" folder that export writes to and passes the picked file to
        // importFile().
        ClothingFileSelectorDialog dialog = new ClothingFileSelectorDialog(new File("clothing"), file -> importFile(file));
        GuiGlobals.getInstance().getPopupState().centerInGui(dialog);
        GuiGlobals.getInstance().getPopupState().showModalPopup(dialog, new ColorRGBA(0, 0, 0, 0.5f));
    }

    protected void importFile( File f ) {
        log.info("importFile(" + f + ")");
        try( DataInputStream in = new DataInputStream(new FileInputStream(f)) ) {
            // Java evaluates arguments left to right, so the sizes are read in the x, y, z order
            // export wrote them.
            CellArray cells = new CellArray(in.readInt(), in.readInt(), in.readInt());
            for( int z = 0; z < cells.getSizeZ(); z++ ) {
                for( int y = 0; y < cells.getSizeY(); y++ ) {
                    for( int x = 0; x < cells.getSizeX(); x++ ) {
                        cells.setCell(x, y, z, in.readInt());
                    }
                }
            }
            // Applied as an edit, so an import can be undone and counts toward the total; a read
            // failure leaves the design unchanged.
            addEdit(new ImportEdit(f.getName(), cells));
        } catch( Exception e ) {
            log.error("Error reading:" + f, e);
        }
    }

    /**
     *  Replaces the whole design with imported cells, keeping the old ones for undo.
     */
    private class ImportEdit implements Edit {
        private String name;
        private CellArray cells;
        /**
         * The cells replaced by the import, captured in doEdit().
         */
        private CellArray undo;

        public ImportEdit( String name, CellArray cells ) {
            this.name = name;
            this.cells = cells;
        }

        public String toDisplay() {
            return "import:" + name;
        }

        public void doEdit() {
            // Captured at each doEdit(), so a redo saves whatever the design held just before it.
            undo = builder.getCells().clone();
            builder.setCells(cells);
            paintInvalid = true;
        }

        public void undoEdit() {
            builder.setCells(undo);
            paintInvalid = true;
        }
    }

    private class CursorHandler extends DefaultCursorListener {

        /**
         * The hovered design cell, or null; its z is always 0.
         */
        private Vec3i cell;

        /**
         *  Acts on release only.  Button 1 places a swatch and button 0 removes one.
         */
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Presses are ignored, and so are releases while no cell is under the cursor.
            if( event.isPressed() || cell == null ) {
                return;
            }
            // In jME button index 1 is the right mouse button and 0 the left.
            if( event.getButtonIndex() == 1 ) {
                addSwatch(cell);
            } else if( event.getButtonIndex() == 0 ) {
                removeSwatch(cell);
            }
        }

        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
            cell = null;
        }

        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            CollisionResult result = event.getCollision();
            // A motion event without a collision clears the cell.
            cell = result == null ? null : toCell(result);
        }

        /**
         *  Finds the design cell under the hit from the texture coordinates
         *  of the hit triangle.
         */
        protected Vec3i toCell( CollisionResult result ) {
            Geometry geom = result.getGeometry();
            Mesh mesh = geom.getMesh();
            FloatBuffer pos = mesh.getFloatBuffer(VertexBuffer.Type.Position);
            FloatBuffer tex = mesh.getFloatBuffer(VertexBuffer.Type.TexCoord);
            // No texture coordinates or no triangle index means no cell can be found.
            if( tex == null || result.getTriangleIndex() < 0 ) {
                return null;
            }
            int[] index = new int[3];
            // Fills index with the vertex numbers of the hit triangle.
            mesh.getTriangle(result.getTriangleIndex(), index);
            Vector3f a = vertex(pos, index[0]);
            Vector3f v0 = vertex(pos, index[1]).subtractLocal(a);
            Vector3f v1 = vertex(pos, index[2]).subtractLocal(a);
            // The contact point is moved into mesh space so it can be compared with the vertex
            // positions.
            Vector3f v2 = geom.worldToLocal(result.getContactPoint(), null).subtractLocal(a);

            // Barycentric weights of the contact point
            float d00 = v0.dot(v0);
            float d01 = v0.dot(v1);
            float d11 = v1.dot(v1);
            float d20 = v2.dot(v0);
            float d21 = v2.dot(v1);
            float denom = d00 * d11 - d01 * d01;
            // A degenerate triangle, whose edge vectors are parallel, has no weights.
            if( denom == 0 ) {
                return null;
            }
            // When the contact lies on the second vertex, v2 equals v0, so wb comes out 1 and wc
            // 0, making wa 0.
            float wb = (d11 * d20 - d01 * d21) / denom;
            float wc = (d00 * d21 - d01 * d20) / denom;
            float wa = 1 - wb - wc;

            // The contact's texture coordinate is the weighted sum of the three vertex
            // coordinates.
            Vector2f uv = texCoord(tex, index[0]).multLocal(wa);
            uv.addLocal(texCoord(tex, index[1]).multLocal(wb));
            uv.addLocal(texCoord(tex, index[2]).multLocal(wc));

            // u 0.5 maps to column 16; u 1.0 would give 32, so the clamp keeps it at 31.
            int x = (int)FastMath.clamp(FastMath.floor(uv.x * SIZE), 0, SIZE - 1);
            int y = (int)FastMath.clamp(FastMath.floor(uv.y * SIZE), 0, SIZE - 1);
            return new Vec3i(x, y, 0);
        }

        private Vector3f vertex( FloatBuffer pos, int i ) {
            // Positions are read as three floats per vertex and texture coordinates as two.
            return new Vector3f(pos.get(i * 3), pos.get(i * 3 + 1), pos.get(i * 3 + 2));
        }

        private Vector2f texCoord( FloatBuffer tex, int i ) {
            return new Vector2f(tex.get(i * 2), tex.get(i * 2 + 1));
        }
    }

    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {

        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            // Anything other than Positive counts as a release, which is when the key's action
            // runs.
            boolean pressed = value == InputState.Positive;
            if( !pressed ) {
                // Act on key up only
                if( func == ClothingFunctions.F_CHOOSE ) {
                    chooseType();
                } else if( func == ClothingFunctions.F_EXPORT ) {
                    exportCurrent();
                } else if( func == ClothingFunctions.F_IMPORT ) {
                    selectImport();
                } else if( func == ClothingFunctions.F_UNDO ) {
                    undo();
                } else if( func == ClothingFunctions.F_REDO ) {
                    redo();
                }
            }
        }

        public void valueActive( FunctionId func, double value, double tpf ) {
            if( func == ClothingFunctions.F_PAN ) {
                yaw += -value * tpf;
                // Wraps into [0, 2π): a yaw of 0.1 turned by -0.3 becomes 2π - 0.2, about 6.08.
                if( yaw < 0 ) {
                    yaw = yaw + FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw = yaw - FastMath.TWO_PI;
                }
            } else if( func == ClothingFunctions.F_CRANE ) {
                // Pitch is kept between level and looking straight down.
                pitch = FastMath.clamp(pitch + (float)(value * tpf), 0, FastMath.HALF_PI);
            } else if( func == ClothingFunctions.F_ZOOM ) {
                zoom = FastMath.clamp(zoom + (float)(value * tpf), 0.5f, 3f);
            }
            // Any analog function re-applies rotation, scale and position.
            updateRotation();
        }
    }

    private class TextFieldListener implements FocusChangeListener {

        private String name;
        private TextField textField;
        private String lastValue;

        public TextFieldListener( String name, TextField textField ) {
            this.name = name;
            this.textField = textField;
        }

        public void focusGained( FocusChangeEvent event ) {
            // The value when focus arrives is the one an undo goes back to.
            lastValue = textField.getText();
        }

        public void focusLost( FocusChangeEvent event ) {
            String value = textField.getText();
            // An edit is made only when the text differs from the value at focus gain; it carries
            // the new and old values.
            if( !Objects.equals(value, lastValue) ) {
                log.info(name + " changed:" + value);
                addEdit(new TextFieldEdit(name, textField, value, lastValue));
            }
        }
    }
}
