/* Stand-in for the game server's game session service (not the real server): actions, the player shell and saved designs. */
package zenratia.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.BlueprintInfo;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.ClothingInfo;
import zenratia.es.ContainedIn;
import zenratia.es.ObjectName;
import zenratia.es.WornBy;
import zenratia.net.BlueprintData;
import zenratia.net.ClothingData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.shape.ShapeName;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.ShellCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Gives a connection its game session when it enters the world with a
 *  character.  It runs the few actions of the player menu's screens and
 *  logs the others (the stand-in runs no game rules).
 *  Blueprints and clothing designs become entities of the avatar whose cell
 *  arrays are kept as files in the world's "cells" folder.
 */
public class GameSessionHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    public static final String CELL_FOLDER = "cells";

    private final GameServer gameServer;
    private final File cellFolder;
    private RmiHostedService rmi;

    public GameSessionHostedService( GameServer gameServer ) {
        this.gameServer = gameServer;
        this.cellFolder = new File(gameServer.getWorld().getInfo().getDirectory(), CELL_FOLDER);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
    }

    /**
     *  Shares a game session with the avatar for the connection and tells the
     *  client its avatar.
     */
    public void startHostingOnConnection( HostedConnection conn, EntityId avatar ) {
        Session session = conn.getAttribute(Session.class.getName());
        if( session != null ) {
            // Entering again on the same connection: the shared session takes the new avatar
            session.avatar = avatar;
        } else {
            session = new Session(conn, avatar);
            conn.setAttribute(Session.class.getName(), session);
            rmi.getRmiRegistry(conn).share(session, GameSession.class);
        }
        Session shared = session;
        gameServer.whenShared(conn, GameSessionListener.class, l -> {
                shared.listener = l;
                l.setAvatar(avatar);
            });
    }

    protected synchronized CellArrayId saveCells( CellArray cells ) {
        CellArrayId id = CellArrayId.fromString(UUID.randomUUID().toString());
        cellFolder.mkdirs();
        File file = new File(cellFolder, id.getFileName());
        try( ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))) ) {
            out.writeObject(cells);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing:" + file, e);
        }
        return id;
    }

    protected synchronized CellArray loadCells( CellArrayId id ) {
        File file = new File(cellFolder, id.getFileName());
        if( !file.exists() ) {
            return null;
        }
        try( ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) ) {
            return (CellArray)in.readObject();
        } catch( IOException | ClassNotFoundException e ) {
            throw new RuntimeException("Error reading:" + file, e);
        }
    }

    private class Session implements GameSession {
        private final HostedConnection conn;
        private volatile EntityId avatar;
        private final CommandShell shell = new CommandShell();
        private volatile GameSessionListener listener;

        public Session( HostedConnection conn, EntityId avatar ) {
            this.conn = conn;
            this.avatar = avatar;
            shell.setOutput(line -> {
                    if( listener != null ) {
                        listener.newConsoleMessage(line);
                    }
                });
            shell.addCommand("help", new Help());
            shell.addCommand("echo", new Echo());
            shell.addCommand("ping", new ShellCommand() {
                    @Override
                    public String[] getHelp() {
                        return new String[] { "- Shows stats about this client connection." };
                    }

                    @Override
                    public void execute( CommandShell shell, String args ) {
                        shell.echo("pong: connection " + conn.getId() + " from " + conn.getAddress()
                                   + ", avatar " + avatar);
                    }
                });
        }

        private EntityData getEntityData() {
            return gameServer.getEntityData();
        }

        /**
         *  Names the designs the avatar wears, by layer, as the add-ons of its shape.
         */
        private void dressAvatar( EntityData ed ) {
            List<String> addOns = ed.findEntities(Filters.fieldEquals(WornBy.class, "target", avatar), WornBy.class)
                    .stream().sorted(Comparator.comparingInt(id -> ed.getComponent(id, WornBy.class).getLayer()))
                    .map(id -> ed.getComponent(id, ShapeInfo.class).getShapeName(ed)).collect(Collectors.toList());
            ShapeInfo shape = ed.getComponent(avatar, ShapeInfo.class);
            String baseName = ShapeName.parse(shape.getShapeName(ed)).getFullName();
            ed.setComponent(avatar, new ShapeInfo(new ShapeName(null, baseName, addOns).toString(), shape.getScale()));
        }

        /**
         *  Wear and Remove put a design on the avatar or take it off, drop moves
         *  an item to a slot of the target container, prepareToPlace places the
         *  property at once where the avatar spawned and retrieve takes it back.
         */
        @Override
        public void runAction( EntityId target, String action, Object... args ) {
            EntityData ed = getEntityData();
            switch( action ) {
                case "Wear":
                    int layer = ed.findEntities(Filters.fieldEquals(WornBy.class, "target", avatar), WornBy.class).size();
                    ed.setComponent(target, new WornBy(avatar, layer));
                    dressAvatar(ed);
                    break;
                case "Remove":
                    ed.removeComponent(target, WornBy.class);
                    dressAvatar(ed);
                    break;
                case "drop":
                    ed.setComponent((EntityId)args[0], new ContainedIn(target, (Integer)args[1], (Integer)args[2]));
                    break;
                case "prepareToPlace":
                    int side = (int)Math.sqrt(ed.getComponent(target, ClaimType.class).getMaxArea());
                    ed.setComponents(target, new ClaimArea(side, side), ed.getComponent(avatar, SpawnPosition.class));
                    break;
                case "retrieve":
                    ed.removeComponent(target, ClaimArea.class);
                    break;
                case "itemActions":
                    EntityId item = (EntityId)args[0];
                    List<Option<EntityId>> options = new ArrayList<>();
                    options.add(new Option<>(item, "Look", "Look"));
                    listener.showOptions(item, options);
                    break;
                case "Look":
                    ObjectName name = ed.getComponent(target, ObjectName.class);
                    listener.showPrompt(target, PromptType.Message, name == null ? String.valueOf(target) : name.getName(ed));
                    break;
                default:
                    log.info("Unknown action, ignored: " + action + " target:" + target + " args:" + Arrays.toString(args));
            }
        }

        @Override
        public void executeShell( String line ) {
            try {
                shell.execute(line);
            } catch( RuntimeException e ) {
                shell.echo("ERROR:" + e.getMessage());
            }
        }

        @Override
        public EntityId getAvatar() {
            return avatar;
        }

        @Override
        public void saveBlueprintData( BlueprintData bp ) {
            log.info("saveBlueprintData(" + bp + ")");
            EntityData ed = getEntityData();
            EntityId id = bp.id != null ? bp.id : ed.createEntity();
            CellArrayId cells = saveCells(bp.array);
            ed.setComponents(id, new BlueprintInfo(avatar, bp.name, bp.offset),
                             new ObjectName(ed, bp.objectName),
                             new ShapeInfo((bp.carved ? "c_" : "") + cells.getFileName(), bp.scale));
        }

        @Override
        public void saveClothingData( ClothingData clothing ) {
            log.info("saveClothingData(" + clothing + ")");
            EntityData ed = getEntityData();
            EntityId id = clothing.id != null ? clothing.id : ed.createEntity();
            CellArrayId cells = saveCells(clothing.cells);
            ed.setComponents(id, new ClothingInfo(avatar, clothing.name),
                             new ObjectName(ed, clothing.objectName),
                             new ShapeInfo(new ShapeName("fab", cells.toString()).getFullName(), 1));
        }

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return loadCells(id);
        }
    }
}
