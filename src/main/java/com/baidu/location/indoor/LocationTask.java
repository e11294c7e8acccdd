package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

class LocationTask implements Runnable {
   final r locator;

   LocationTask(r locator) {
      this.locator = locator;
   }

   public void run() {
      r.b step = r.access$9500(this.locator, this.locator.e);
      if(step != null && this.locator.a != null) {
         this.locator.e = this.locator.e.b(step);
         long now = System.currentTimeMillis();
         if(!step.b(2.0E-6D) && now - this.locator.j > this.locator.b) {
            BDLocation location = new BDLocation(this.locator.c);
            location.setLatitude(this.locator.e.a);
            location.setLongitude(this.locator.e.b);
            this.locator.a.a(location);
            this.locator.j = now;
         }
      }

      // reschedule the next step
      this.locator.l.postDelayed(this.locator.m, 450L);
   }
}
