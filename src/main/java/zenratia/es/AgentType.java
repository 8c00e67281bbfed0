package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  Marks an entity driven by an AI agent.
 */
public class AgentType implements EntityComponent {

    /**
     * Carries no data: having this component on an entity is the whole mark.
     */
    public AgentType() {
    }

    @Override
    public String toString() {
        return "AgentType[]";
    }
}
