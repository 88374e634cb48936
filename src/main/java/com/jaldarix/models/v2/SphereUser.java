package com.jaldarix.models.v2;

/**
 * Element type of Sphere.sphereUsers; none of its members are read.
 */
public class SphereUser {
}
