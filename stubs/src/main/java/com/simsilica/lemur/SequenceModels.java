/* Stand-in for com.simsilica.lemur.SequenceModels (not the real library): sequences over a number range or a list. */
package com.simsilica.lemur;

import com.simsilica.lemur.core.VersionedReference;

import java.util.List;

public class SequenceModels {

    /** Steps through the range by the given step; the page step is not used by this stand-in. */
    public static SequenceModel<Double> rangedSequence( RangedValueModel model, double step, double pageStep ) {
        return new SequenceModel<Double>() {
            @Override
            public void setObject( Double value ) {
                model.setValue(value);
            }

            @Override
            public Double getNextObject( Double value ) {
                return Math.min(model.getMaximum(), value + step);
            }

            @Override
            public Double getPreviousObject( Double value ) {
                return Math.max(model.getMinimum(), value - step);
            }

            @Override
            public long getVersion() {
                return model.getVersion();
            }

            @Override
            public Double getObject() {
                return model.getValue();
            }

            @Override
            public VersionedReference<Double> createReference() {
                return new VersionedReference<>(this);
            }
        };
    }

    /** Steps through the list's items, wrapping around at the ends. */
    public static <T> SequenceModel<T> listSequence( List<T> list ) {
        return new SequenceModel<T>() {
            private int index;
            private long version;

            @Override
            public void setObject( T value ) {
                int i = list.indexOf(value);
                if( i >= 0 && i != index ) {
                    index = i;
                    version++;
                }
            }

            @Override
            public T getNextObject( T value ) {
                return list.isEmpty() ? null : list.get((list.indexOf(value) + 1) % list.size());
            }

            @Override
            public T getPreviousObject( T value ) {
                return list.isEmpty() ? null : list.get((list.indexOf(value) - 1 + list.size()) % list.size());
            }

            @Override
            public long getVersion() {
                return version;
            }

            @Override
            public T getObject() {
                return list.isEmpty() ? null : list.get(Math.min(index, list.size() - 1));
            }

            @Override
            public VersionedReference<T> createReference() {
                return new VersionedReference<>(this);
            }
        };
    }
}
