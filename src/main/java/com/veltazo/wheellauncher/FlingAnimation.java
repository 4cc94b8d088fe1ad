package com.veltazo.wheellauncher;

import com.veltazo.widget.wheel.dynamics.Dynamics;

public class FlingAnimation extends Dynamics {
    private float friction;

    public FlingAnimation(float friction) {
        this.friction = friction;
    }


    // Moves by the current velocity and slows it down by the friction factor.
    @Override
    protected void onUpdate(int delta) {
        // delta is ignored, so each update moves a fixed twice-velocity step. Velocity 10 with
        // friction 0.9 moves 20, then 18.
        this.position += this.velocity * 2;
        this.velocity *= this.friction;
    }
}
