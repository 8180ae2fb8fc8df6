package me.welretor.designwest;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest; change the permission there, not here.
         */
        public static final String C2D_MESSAGE="me.welretor.designwest.permission.C2D_MESSAGE";
    }
}
