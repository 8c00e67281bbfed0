/* Stand-in for com.simsilica.es.Filters (not the real library): builds component filters. */
package com.simsilica.es;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

/**
 *  Factory of component filters: a field equal to a value, and or/and of filters.
 */
public class Filters {

    public static <T extends EntityComponent> ComponentFilter<T> fieldEquals( Class<T> type, String field, Object value ) {
        return new FieldFilter<>(type, field, value);
    }

    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> or( Class<T> type, ComponentFilter<? extends T>... operands ) {
        return new LogicFilter<>(type, false, operands);
    }

    @SafeVarargs
    public static <T extends EntityComponent> ComponentFilter<T> and( Class<T> type, ComponentFilter<? extends T>... operands ) {
        return new LogicFilter<>(type, true, operands);
    }

    /**
     *  Passes a component whose named field equals the value.
     */
    public static class FieldFilter<T extends EntityComponent> implements ComponentFilter<T> {
        private Class<T> type;
        private String field;
        private Object value;
        private transient Field f;

        protected FieldFilter() {
        }

        public FieldFilter( Class<T> type, String field, Object value ) {
            this.type = type;
            this.field = field;
            this.value = value;
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        private Field field() {
            if( f == null ) {
                for( Class c = type; c != null && f == null; c = c.getSuperclass() ) {
                    try {
                        f = c.getDeclaredField(field);
                        f.setAccessible(true);
                    } catch( NoSuchFieldException e ) {
                        // look in the superclass
                    }
                }
                if( f == null ) {
                    throw new IllegalArgumentException("No field '" + field + "' in " + type);
                }
            }
            return f;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            if( !type.isInstance(c) ) {
                return false;
            }
            try {
                return Objects.equals(value, field().get(c));
            } catch( IllegalAccessException e ) {
                throw new RuntimeException("Error reading field:" + field, e);
            }
        }

        @Override
        public String toString() {
            return "FieldFilter[" + type.getSimpleName() + "." + field + "==" + value + "]";
        }
    }

    /**
     *  Passes a component when any (or) or all (and) of its operands pass it.
     */
    public static class LogicFilter<T extends EntityComponent> implements ComponentFilter<T> {
        private Class<T> type;
        private boolean and;
        private ComponentFilter[] operands;

        protected LogicFilter() {
        }

        public LogicFilter( Class<T> type, boolean and, ComponentFilter[] operands ) {
            this.type = type;
            this.and = and;
            this.operands = operands;
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            for( ComponentFilter op : operands ) {
                if( op.evaluate(c) != and ) {
                    return !and;
                }
            }
            return and;
        }

        @Override
        public String toString() {
            return (and ? "And" : "Or") + Arrays.asList(operands);
        }
    }
}
