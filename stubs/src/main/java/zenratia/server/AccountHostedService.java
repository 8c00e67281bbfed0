/* Stand-in for the game server's account service (not the real server): logins, accounts and characters. */
package zenratia.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.account.base.HashAuthenticator;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.net.server.ChatHostedService;

import zenratia.GameConstants;
import zenratia.es.ClaimType;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Challenges each new connection, logs it in by the single player token or
 *  by the salted hash of the stored password hash, creates accounts (kept in
 *  the world's folder) and characters (Name, CreatedBy, SpawnPosition, the
 *  tailor's dummy as model, a bag with two stones and a property deed) and
 *  enters the world.
 */
public class AccountHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    public static final String ATTRIBUTE_USER = "userId";
    public static final String ACCOUNT_FILE = "accounts.properties";

    private static final HashAuthenticator HASH = HashAuthenticator.SHA512;

    private final GameServer gameServer;
    private final Supplier<String> tokenSupplier;
    private final Properties accounts = new Properties();
    private final File accountFile;
    private final SecureRandom random = new SecureRandom();
    private RmiHostedService rmi;

    public AccountHostedService( GameServer gameServer, Supplier<String> tokenSupplier ) throws IOException {
        this.gameServer = gameServer;
        this.tokenSupplier = tokenSupplier;
        this.accountFile = new File(gameServer.getWorld().getInfo().getDirectory(), ACCOUNT_FILE);
        if( accountFile.exists() ) {
            try( InputStream in = new FileInputStream(accountFile) ) {
                accounts.load(in);
            }
        }
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        Session session = new Session(conn);
        rmi.getRmiRegistry(conn).share(session, AccountSession.class);
        List<String> caps = new ArrayList<>();
        caps.add(HASH.getName());
        if( tokenSupplier != null ) {
            caps.add("token");
        }
        gameServer.whenShared(conn, AccountListener.class, l -> {
                session.listener = l;
                l.challenge(session.salt, caps);
            });
    }

    protected synchronized String getPasswordHash( String userId ) {
        return accounts.getProperty(userId);
    }

    protected synchronized boolean addAccount( String userId, String passwordHash ) throws IOException {
        if( accounts.containsKey(userId) ) {
            return false;
        }
        accounts.setProperty(userId, passwordHash);
        try( OutputStream out = new FileOutputStream(accountFile) ) {
            accounts.store(out, "User ids and their password hashes");
        }
        return true;
    }

    private class Session implements AccountSession {
        private final HostedConnection conn;
        private final String salt = Long.toHexString(random.nextLong());
        private volatile AccountListener listener;
        private volatile EntityId user;

        public Session( HostedConnection conn ) {
            this.conn = conn;
        }

        private EntityData getEntityData() {
            return gameServer.getEntityData();
        }

        @Override
        public void login( String userId, Map<String, Object> credentials ) {
            log.info("login(" + userId + ")");
            boolean ok;
            if( tokenSupplier != null && credentials.containsKey("token") ) {
                ok = Objects.equals(tokenSupplier.get(), credentials.get("token"));
            } else {
                String stored = getPasswordHash(userId);
                ok = stored != null && HASH.hash(salt + stored).equals(credentials.get(HASH.getName()));
            }
            if( !ok ) {
                listener.loginStatus(false, "Unknown user or wrong password.");
                return;
            }
            EntityId id = gameServer.getWorld().findNamedEntity(userId);
            if( id == null ) {
                id = getEntityData().createEntity();
                getEntityData().setComponent(id, new Name(userId));
            }
            this.user = id;
            conn.setAttribute(ATTRIBUTE_USER, userId);
            getService(ChatHostedService.class).startHostingOnConnection(conn, userId);
            listener.loginStatus(true, "Logged in as:" + userId);
        }

        @Override
        public void createAccount( String userId, Map<String, Object> credentials ) {
            log.info("createAccount(" + userId + ")");
            Object hash = credentials.get(HASH.getName());
            if( userId == null || userId.trim().isEmpty() || !(hash instanceof String) ) {
                listener.accountStatus(false, "A user name and password are needed.");
                return;
            }
            try {
                if( addAccount(userId, (String)hash) ) {
                    listener.accountStatus(true, "Created account:" + userId);
                } else {
                    listener.accountStatus(false, "User already exists:" + userId);
                }
            } catch( IOException e ) {
                log.error("Error saving accounts", e);
                listener.accountStatus(false, "Error saving the account.");
            }
        }

        @Override
        public EntityId getUserEntity() {
            return user;
        }

        @Override
        public EntityId getWorldEntity() {
            return gameServer.getWorldEntity();
        }

        @Override
        public void createCharacter( String name ) {
            log.info("createCharacter(" + name + ") user:" + user);
            if( user == null || name == null || name.trim().isEmpty() ) {
                return;
            }
            Vec3d spawn = gameServer.getWorld().getInfo().getSpawnPoint();
            EntityData ed = getEntityData();
            EntityId character = ed.createEntity();
            ed.setComponents(character, new Name(name.trim()), new CreatedBy(user),
                             new SpawnPosition(GameConstants.PHYSICS_GRID, spawn, new Quatd()),
                             new ShapeInfo("dummies/female/tailors-dummy-female.gltf", 1));
            EntityId bag = ed.createEntity();
            ed.setComponents(bag, new ContainedIn(character, 0, 0), new ShapeInfo("test-items/bag.blocks", 0.0375),
                             new ObjectName(ed, "Bag"), new ObjectVolume(new Vec3d(0.15, 0.15, 0.15)),
                             new ContainerVolume(new Vec3d(0.1, 0.1, 0.1)));
            for( int x = 0; x < 2; x++ ) {
                ed.setComponents(ed.createEntity(), new ContainedIn(bag, x * 4, 0),
                                 new ShapeInfo("test-items/stone.blocks", 0.01), new ObjectName(ed, "Stone"),
                                 new ObjectVolume(new Vec3d(0.05, 0.05, 0.05)));
            }
            ed.setComponents(ed.createEntity(), new OwnedBy(character), new ClaimType(100), new Name("Home"));
        }

        @Override
        public void enterWorld( EntityId characterId ) {
            log.info("enterWorld(" + characterId + ") user:" + user);
            CreatedBy createdBy = getEntityData().getComponent(characterId, CreatedBy.class);
            if( user == null || createdBy == null || !user.equals(createdBy.getCreatorId()) ) {
                throw new IllegalArgumentException("Not a character of this player:" + characterId);
            }
            getService(GameSessionHostedService.class).startHostingOnConnection(conn, characterId);
        }
    }
}
